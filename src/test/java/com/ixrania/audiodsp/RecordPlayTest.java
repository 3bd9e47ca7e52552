/*
 * Tests that feed the microphone the harness's 1000 Hz tone in real time, record it into
 * record.wav in the temp directory, and play it back. With no effect, played samples and the tone
 * must match sample for sample. The last test checks the vumeter's detector directly.
 */
package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ixrania.audioeffectslittle.AudioDspActivityLittle;
import com.ixrania.audioeffectslittle.R;
import com.ixrania.stubs.Host;
import com.ixrania.stubs.ShadowAudioDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** J2 and J3: record the microphone, then play the recording through the selected effect. */
public class RecordPlayTest extends AppHarness {

	@Test
	public void recordsTheMicrophoneIntoAWavFile() throws Exception {
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		short[] samples = wavSamples(record(500));
		// 500 ms of recording must keep more than 0.25 s of samples.
		assertTrue(samples.length > RATE / 4);
		for (int i = 0; i < samples.length; i++)
			assertEquals("sample " + i, toneSample(i), samples[i]);
	}

	@Test
	public void recordingStopsWhenFreeSpaceRunsOut() throws Exception {
		Host.setUp(true);
		// Ten free blocks of storage make the recorder stop on its own.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDataDir(), 100, 10, 10);
		microphone();
		start(AudioDspActivityLittle.class);
		tap(R.id.record);
		waitFor("recording stopped (out of memory)", 3000);
		short[] samples = wavSamples(new File(AudioDspActivity.mTempDirectory, "record.wav"));
		// The kept bytes stay within 90% of the ten 4096-byte blocks plus one 2048-byte chunk.
		assertTrue(samples.length * 2 <= 10 * 4096 * 0.9 + 2048);
	}

	@Test
	public void theFileListPausesTheRecordingAndCancelResumesIt() throws Exception {
		sdCardFile("Music/tone.wav", toneWav(RATE / 4));
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		tap(R.id.record);
		Thread.sleep(200);
		tap(R.id.fileLoad);
		waitFor("tone", 2000);
		// the recorder stops reading after its current chunk
		Thread.sleep(100);
		long heard = microphoneSamples;
		Thread.sleep(300);
		// No microphone samples are read while the file list is open.
		assertEquals(heard, microphoneSamples);
		tap(R.id.okCancelButton, 0.5f, 0.75f);
		assertEquals("recording...", message());
		Thread.sleep(200);
		assertTrue(microphoneSamples > heard);
	}

	@Test
	public void playsTheRecordingPausesResumesAndEnds() throws Exception {
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		short[] recording = wavSamples(record(300));
		// The loop strip, so that playing ends.
		tap(R.id.play, 0.5f, 0.98f);
		tap(R.id.play);
		assertEquals("playing recorded sound...", message());
		// the player pauses and goes on after its current chunk: a user's taps are that far apart
		Thread.sleep(100);
		tap(R.id.play);
		assertEquals("pause in playing recorded sound", message());
		Thread.sleep(100);
		tap(R.id.play);
		assertEquals("playing recorded sound...", message());
		waitFor("reaching end of recorded sound", 3000);
		short[] played = ShadowAudioDevice.played();
		assertTrue(played.length >= recording.length);
		// None: the recording itself
		for (int i = 1; i < recording.length; i++)
			assertEquals("sample " + i, recording[i], played[i]);
	}

	@Test
	public void theVumeterShowsTheBlockBeingHeard() {
		// the player starts its detector when sound begins: here after one block was written
		AmplitudeDetector detector = new AmplitudeDetector(true, RATE);
		short[] silence = new short[1024], tone = new short[1024];
		for (int i = 0; i < tone.length; i++)
			tone[i] = toneSample(i);
		// This first silent block is what is heard when the tone block is analysed after start.
		detector.getA(silence);
		detector.start();
		// The level lags one block: 0 for the heard silence, then the tone's level on the next
		// call.
		assertEquals(0f, detector.getA(tone), 0f);
		assertTrue(detector.getA(silence) > 0.1f);
	}
}
