package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixrania.audiodsp.views.EffectView;
import com.ixrania.audioeffectslittle.AudioDspActivityLittle;
import com.ixrania.audioeffectslittle.R;
import com.ixrania.stubs.Host;
import com.ixrania.stubs.ShadowAudioDevice;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** J4: choosing an effect in the list and setting its parameters on the wheels. */
public class EffectsTest extends AppHarness {

	private String wheelTitle(int id) {
		return ReflectionHelpers.getField(view(id), "mTitle");
	}

	/**
	 * The level of one frequency in what the device played last: the highest over six blocks of
	 * 50 ms, so that a gap where the loop restarts does not count.
	 */
	private double playedLevel(double frequency) {
		short[] played = ShadowAudioDevice.played();
		int block = RATE / 20;
		double level = 0;
		for (int start = played.length - 6 * block; start < played.length; start += block) {
			double re = 0, im = 0;
			for (int i = 0; i < block; i++) {
				double angle = 2 * Math.PI * frequency * i / RATE;
				re += played[start + i] * Math.cos(angle);
				im += played[start + i] * Math.sin(angle);
			}
			level = Math.max(level, Math.hypot(re, im) / block);
		}
		return level;
	}

	@Test
	public void theEffectListSetsTheFilterAndTheWheelsItsParameters() throws Exception {
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		tapItem(R.id.effectView, 4);
		tapItem(R.id.effectView, 4);
		assertEquals(MetaFilter.FilterType.WHAWHA.ordinal(), ((EffectView) view(R.id.effectView)).getItemIndex());
		assertEquals(Arrays.asList("Frequency", "Speed"), Arrays.asList(wheelTitle(R.id.trimmView1), wheelTitle(R.id.trimmView2)));
		assertEquals(View.VISIBLE, view(R.id.trimmView2).getVisibility());
		tapItem(R.id.effectView, 4);
		tapItem(R.id.effectView, 3);
		// Robot: one parameter, the second wheel hidden
		assertEquals("Frequency", wheelTitle(R.id.trimmView1));
		assertEquals(View.VISIBLE, view(R.id.trimmView1).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.trimmView2).getVisibility());

		// the robot multiplies the recorded 1000 Hz tone by its 200 Hz: 800 and 1200 Hz come out
		record(300);
		tap(R.id.play);
		waitFor("playing recorded sound...", 1000);
		Thread.sleep(600);
		draw();
		assertTrue(playedLevel(1200) > 1500);
		assertTrue(playedLevel(1000) < 500);

		dragWheel(R.id.trimmView1);
		Thread.sleep(1500);
		draw();
		float robot = MetaFilter.FilterType.RINGMOD.mFilter.mParam[0].mValue;
		assertTrue("robot frequency " + robot, robot > 300);
		assertTrue(playedLevel(1000 + robot) > 1500);
		assertTrue(playedLevel(1200) < 500);
	}
}
