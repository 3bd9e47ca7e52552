package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixrania.audioeffectslittle.AudioDspActivityLittle;
import com.ixrania.audioeffectslittle.R;
import com.ixrania.audioeffectspro.AudioDspActivityPro;
import com.ixrania.stubs.Host;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J1: each edition starts on its main screen. */
public class StartTest extends AppHarness {
	/**
	 * The order must match the effect view's list exactly, since the lists are compared as a
	 * whole.
	 */
	private static final List<String> EFFECTS = Arrays.asList("None", "Pitch Shift", "Pitch Stretch", "Time Stretch",
			"Wah wah", "Resonator", "Tremolo", "Robot", "Aquarium", "Echo", "Reverb", "Flange", "Fuzz", "Chorus",
			"Vibrato", "Phaser", "Compressor");

	@Test
	public void eachEditionStartsReadyWithTheEffectList() {
		Host.setUp(true);
		start(AudioDspActivityLittle.class);
		assertMainScreen();
		destroy();
		start(AudioDspActivityPro.class);
		assertMainScreen();
	}

	@Test
	public void proWithoutSdCardWarnsAndLittleDoesNot() {
		Host.setUp(false);
		start(AudioDspActivityPro.class);
		assertEquals("warning : no SD card detected", message());
		destroy();
		start(AudioDspActivityLittle.class);
		assertEquals("ready", message());
	}

	private void assertMainScreen() {
		assertEquals("ready", message());
		List<String> names = new ArrayList<String>();
		// Reads the private field mElements by reflection, so renaming that field fails here at
		// run time rather than at compile time.
		for (ItemElement item : ReflectionHelpers.<List<ItemElement>>getField(view(R.id.effectView), "mElements"))
			names.add(item.mName);
		assertEquals(EFFECTS, names);
		assertEquals(View.VISIBLE, view(R.id.fileManagement).getVisibility());
		assertEquals(View.GONE, view(R.id.fileMenu).getVisibility());
		// None has no parameter: both wheels are hidden
		assertEquals(View.INVISIBLE, view(R.id.trimmView1).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.trimmView2).getVisibility());
	}
}
