/*
 * Tests that settings survive a destroy and restart, and that pausing stops the recording,
 * resuming continues it into the same file, and destroying empties the temp directory.
 */
package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.ixrania.audiodsp.views.EffectView;
import com.ixrania.audiodsp.views.PlayButton;
import com.ixrania.audiodsp.views.TrimmView;
import com.ixrania.audioeffectslittle.AudioDspActivityLittle;
import com.ixrania.audioeffectslittle.R;
import com.ixrania.audioeffectspro.AudioDspActivityPro;
import com.ixrania.stubs.Host;

import org.junit.Test;

import java.io.File;

/** J10 and J11: settings kept from one start to the next, and the activity's lifecycle. */
public class SettingsLifecycleTest extends AppHarness {

	@Test
	public void effectParametersAndLoopComeBackAtTheNextStart() throws Exception {
		Host.setUp(true);
		start(AudioDspActivityPro.class);
		// Band 3 selects PITCHSHIFT.
		tapItem(R.id.effectView, 3);
		dragWheel(R.id.trimmView1);
		float wheel = ((TrimmView) view(R.id.trimmView1)).getValue();
		// Turns the loop off, which must still be off after the restart.
		tap(R.id.play, 0.5f, 0.98f);
		destroy();

		start(AudioDspActivityPro.class);
		assertEquals(MetaFilter.FilterType.PITCHSHIFT.ordinal(), ((EffectView) view(R.id.effectView)).getItemIndex());
		assertEquals(wheel, ((TrimmView) view(R.id.trimmView1)).getValue(), 1e-4);
		MetaFilter.FilterParam shift = MetaFilter.FilterType.PITCHSHIFT.mFilter.mParam[0];
		// The wheel keeps a 0 to 1 position, mapped linearly onto the parameter's range: e.g. 0.5
		// over 0 to 12 gives 6.
		assertEquals(shift.mValueMin + wheel * (shift.mValueMax - shift.mValueMin), shift.mValue, 1e-3);
		assertFalse(((PlayButton) view(R.id.play)).getLoop());
	}

	@Test
	public void pausingStopsTheRecordingResumingGoesOnDestroyingRemovesTheTmpFiles() throws Exception {
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		tap(R.id.record);
		Thread.sleep(300);
		controller.pause();
		Thread.sleep(100);
		long heard = microphoneSamples;
		Thread.sleep(300);
		// While paused, no microphone samples are read.
		assertEquals(heard, microphoneSamples);
		controller.resume();
		Thread.sleep(300);
		// After resuming, at least RATE/10 (4410) more samples were read.
		assertTrue(microphoneSamples > heard + RATE / 10);
		tap(R.id.record);
		Thread.sleep(200);
		// one file, the tone without a gap
		short[] samples = wavSamples(new File(AudioDspActivity.mTempDirectory, "record.wav"));
		assertTrue(samples.length > heard);
		for (int i = 0; i < samples.length; i++)
			assertEquals("sample " + i, toneSample(i), samples[i]);

		destroy();
		File[] left = AudioDspActivity.mTempDirectory.listFiles();
		// The recording and any other tmp files are gone after destroy.
		assertTrue(left == null || left.length == 0);
	}
}
