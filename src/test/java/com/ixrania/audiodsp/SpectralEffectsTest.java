package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: the DCT effects, through MetaFilter as the Player drives it. */
public class SpectralEffectsTest {
	static final int RATE = 44100;

	/** A tone of the given frequency, in the Player's ring buffer of samples. */
	static float[] tone(double frequency) {
		float[] ring = new float[90 * 1024];
		for (int i = 0; i < ring.length; i++)
			ring[i] = (float) (8000 * Math.sin(2 * Math.PI * frequency * i / RATE));
		return ring;
	}

	/** Filters the ring chunk by chunk, as Player.run does, and returns what reaches the output. */
	static short[] play(MetaFilter filter, MetaFilter.FilterType effect, float[] ring, int chunks) {
		filter.reInit();
		filter.setRate(RATE);
		filter.changeFilterRequest(effect.ordinal());
		short[] output = new short[chunks * 1024];
		for (int chunk = 0; chunk < chunks; chunk++) {
			filter.filter(ring);
			System.arraycopy(filter.getDest(), 0, output, chunk * 1024, 1024);
		}
		return output;
	}

	static float[] floats(short[] samples) {
		float[] result = new float[samples.length];
		for (int i = 0; i < samples.length; i++)
			result[i] = samples[i];
		return result;
	}

	@Test
	public void noneLetsTheTonePass() {
		float[] ring = tone(1000);
		short[] output = play(new MetaFilter(), MetaFilter.FilterType.NONE, ring, 8);
		for (int i = 1; i < output.length; i++)
			assertEquals("sample " + i, (short) ring[i], output[i]);
	}

	@Test
	public void pitchShiftMovesTheToneBySixteenBins() {
		short[] output = play(new MetaFilter(), MetaFilter.FilterType.PITCHSHIFT, tone(1000), 16);
		assertEquals(1000 + 16 * RATE / 2048.0, Mp3Test.frequency(floats(output), 2048, output.length, RATE), 15);
		// the inverse transform gives the level back
		double energy = 0;
		for (int i = 2048; i < output.length; i++)
			energy += output[i] * output[i];
		assertEquals(8000 / Math.sqrt(2), Math.sqrt(energy / (output.length - 2048)), 400);
	}

	@Test
	public void pitchStretchMultipliesTheFrequency() {
		short[] output = play(new MetaFilter(), MetaFilter.FilterType.PITCHSTRETCH, tone(1000), 16);
		assertEquals(1500, Mp3Test.frequency(floats(output), 2048, output.length, RATE), 20);
	}

	@Test
	public void timeStretchReadsLessSourceAndKeepsThePitch() {
		MetaFilter filter = new MetaFilter();
		short[] output = play(filter, MetaFilter.FilterType.TIMESHIFT, tone(1000), 16);
		assertEquals(664, filter.getNeededSourceSize());
		assertEquals(1000, Mp3Test.frequency(floats(output), 2048, output.length, RATE), 20);
	}

	@Test
	public void aToneNearFullScaleShiftedStaysInRange() {
		float[] ring = tone(1000);
		for (int i = 0; i < ring.length; i++)
			ring[i] *= 32700f / 8000;
		short[] output = play(new MetaFilter(), MetaFilter.FilterType.PITCHSHIFT, ring, 16);
		// a sample past the 16-bit range would wrap to the other sign: a jump no 1344 Hz tone makes
		for (int i = 2049; i < output.length; i++)
			assertTrue("sample " + i, Math.abs(output[i] - output[i - 1]) < 20000);
	}

	@Test
	public void reverbCombsEchoAfterTheirDelays() {
		float[] ring = new float[90 * 1024];
		int click = 8192, delay = (int) (0.04f * RATE);
		ring[click] = 10000;
		short[] output = play(new MetaFilter(), MetaFilter.FilterType.REVERB, ring, 16);
		// the first comb, of the default delay, echoes the click after it and after twice it
		assertTrue(Math.abs(output[click + delay]) > 5000);
		assertTrue(Math.abs(output[click + 2 * delay]) > 3000);
		assertEquals(0, output[click + delay + delay / 2]);
	}

	@Test
	public void everyOtherEffectChangesTheTone() {
		float[] ring = tone(1000);
		for (MetaFilter.FilterType effect : MetaFilter.FilterType.values()) {
			if (effect == MetaFilter.FilterType.NONE)
				continue;
			short[] output = play(new MetaFilter(), effect, ring, 40);
			double difference = 0;
			for (int i = 4096; i < output.length; i++)
				difference += Math.abs(output[i] - (short) ring[i]);
			assertTrue(effect.getName(), difference / (output.length - 4096) > 500);
		}
	}
}
