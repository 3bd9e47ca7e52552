package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;

/** J6: MP3 files are decoded through MP3Reader as the Player reads them. */
public class Mp3Test {
	static final File TONE = new File("src/test/resources/sounds/tone1000.mp3");
	static final File MONO = new File("src/test/resources/sounds/mono.mp3");

	/** The frequency of a tone, from its zero crossings between two indexes. */
	static double frequency(float[] samples, int from, int to, int rate) {
		int crossings = 0;
		for (int i = from + 1; i < to; i++)
			if ((samples[i - 1] < 0) != (samples[i] < 0))
				crossings++;
		return crossings / 2.0 * rate / (to - from);
	}

	@Test
	public void stereoMp3DecodesToItsToneThenSilence() throws Exception {
		MP3Reader reader = new MP3Reader(TONE);
		assertEquals(44100, reader.getRate());
		assertEquals(2, reader.getChannels());
		float[] ring = new float[90 * 1024];
		int read = 0;
		while (!reader.isEnd())
			read += reader.readChunk(ring);
		// the 1.5 s tone of 1000 Hz, on the left channel
		assertEquals(1000, frequency(ring, 4410, 22050, 44100), 20);
		int end = read - 1152;
		for (int chunk = 0; chunk < 4; chunk++)
			read += reader.readChunk(ring);
		for (int i = end; i < read; i++)
			assertEquals("sample " + i, 0f, ring[i], 0f);
		reader.close();
	}

	@Test
	public void playerRefusesAMonoMp3() {
		String[] status = new String[1];
		new Player(MONO, null, new MetaFilter(), null, null, status);
		assertEquals("error : the number of channels must be 2 for a mp3 file", status[0]);
	}
}
