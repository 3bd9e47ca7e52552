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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** J2 and J3: record the microphone, then play the recording through the selected effect. */
public class RecordPlayTest extends AppHarness {

	/** The samples of a mono 16-bit 44100 Hz WAV file whose header sizes match its length. */
	static short[] wavSamples(File file) throws Exception {
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(wav.capacity() - 8, wav.getInt(4));
		assertEquals(1, wav.getShort(20));
		assertEquals(1, wav.getShort(22));
		assertEquals(RATE, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		assertEquals(wav.capacity() - 44, wav.getInt(40));
		short[] samples = new short[(wav.capacity() - 44) / 2];
		wav.position(44);
		wav.asShortBuffer().get(samples);
		return samples;
	}

	private File record(long milliseconds) throws Exception {
		tap(R.id.record);
		assertEquals("recording...", message());
		Thread.sleep(milliseconds);
		tap(R.id.record);
		assertEquals("stop recording", message());
		File wav = new File(AudioDspActivity.mTempDirectory, "record.wav");
		// the recorder closes the file after its current chunk
		Thread.sleep(200);
		return wav;
	}

	@Test
	public void recordsTheMicrophoneIntoAWavFile() throws Exception {
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		short[] samples = wavSamples(record(500));
		assertTrue(samples.length > RATE / 4);
		for (int i = 0; i < samples.length; i++)
			assertEquals("sample " + i, toneSample(i), samples[i]);
	}

	@Test
	public void recordingStopsWhenFreeSpaceRunsOut() throws Exception {
		Host.setUp(true);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDataDir(), 100, 10, 10);
		microphone();
		start(AudioDspActivityLittle.class);
		tap(R.id.record);
		waitFor("recording stopped (out of memory)", 3000);
		short[] samples = wavSamples(new File(AudioDspActivity.mTempDirectory, "record.wav"));
		assertTrue(samples.length * 2 <= 10 * 4096 * 0.9 + 2048);
	}

	@Test
	public void playsTheRecordingPausesResumesAndEnds() throws Exception {
		Host.setUp(true);
		microphone();
		start(AudioDspActivityLittle.class);
		short[] recording = wavSamples(record(300));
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
}
