/*
 * Tests that drive the load, sample, save and delete menus through AppHarness. Each test writes
 * its sound files to the SD card before Host.setUp and start, so the media library finds them. It
 * then taps the buttons and waits for the message line. Last, it compares what ShadowAudioDevice
 * played, or the WAV files and library rows the app wrote, with the harness's 1000 Hz tone
 * samples.
 */
package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import com.ixrania.audiodsp.views.EffectView;
import com.ixrania.audioeffectslittle.AudioDspActivityLittle;
import com.ixrania.audioeffectslittle.R;
import com.ixrania.audioeffectspro.AudioDspActivityPro;
import com.ixrania.stubs.Host;
import com.ixrania.stubs.ShadowAudioDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J5 to J9: load and play files, sample an MP3, save, delete. */
public class LoadSaveTest extends AppHarness {

	/**
	 * Reads the file menu's items by reflection, in the order the menu holds them.
	 */
	private List<String> listed() {
		List<String> names = new ArrayList<String>();
		for (ItemElement item : ReflectionHelpers.<List<ItemElement>>getField(view(R.id.fileMenuView), "mElements"))
			names.add(item.mName);
		return names;
	}

	@Test
	public void loadListsTheSoundFilesAndPlaysAWav() throws Exception {
		sdCardFile("Music/tone.wav", toneWav(RATE / 4));
		sdCardFile("Music/song.mp3", Files.readAllBytes(Mp3Test.TONE.toPath()));
		// A non-sound file: the list at the assert below leaves it out.
		sdCardFile("Music/notes.txt", new byte[1]);
		Host.setUp(true);
		start(AudioDspActivityLittle.class);
		// a file of the library on another volume is named by its whole path
		File far = new File(Host.SDCARD.getParentFile(), "usb/far.wav");
		// Written after start and registered only through the content resolver, so it is listed by
		// its full path without the extension.
		far.getParentFile().mkdirs();
		Files.write(far.toPath(), toneWav(RATE / 4));
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, far.getPath());
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		tap(R.id.fileLoad);
		// The message line shows the selected item's name; the list opens on "song", the first of
		// listed().
		waitFor("song", 2000);
		assertEquals(Arrays.asList("Music/song", "Music/tone", far.getPath().replace(".wav", "")), listed());
		// 0.75 of the height is CANCEL: the menu closes without loading and the message goes back
		// to "ready".
		tap(R.id.okCancelButton, 0.5f, 0.75f);
		assertEquals("ready", message());

		tap(R.id.fileLoad);
		waitFor("song", 2000);
		// Band 3 is the item just below the selected middle band, so the selection moves from
		// "song" to "tone".
		tapItem(R.id.fileMenuView, 3);
		assertEquals("tone", message());
		// The loop strip at the bottom of the play button, tapped so that playing reaches the end
		// of the file instead of looping.
		tap(R.id.play, 0.5f, 0.98f);
		tap(R.id.okCancelButton);
		waitFor("playing 'tone'...", 2000);
		waitFor("reaching end of 'tone'...", 3000);
		short[] played = ShadowAudioDevice.played();
		// The whole file, RATE/4 = 11025 samples, comes out unchanged because no effect is
		// selected.
		for (int i = 1; i < RATE / 4; i++)
			assertEquals("sample " + i, toneSample(i), played[i]);
	}

	@Test
	public void aWavPlaysAfterAnUnsupportedOne() throws Exception {
		sdCardFile("Music/tone.wav", toneWav(RATE / 4));
		byte[] eightBits = toneWav(RATE / 4);
		// Byte 34 is the bits-per-sample field that wavSamples checks is 16; 8 makes the file one
		// the player refuses.
		eightBits[34] = 8;
		sdCardFile("Music/u8.wav", eightBits);
		Host.setUp(true);
		start(AudioDspActivityLittle.class);
		tap(R.id.play, 0.5f, 0.98f);
		tap(R.id.fileLoad);
		waitFor("tone", 2000);
		tapItem(R.id.fileMenuView, 3);
		assertEquals("u8", message());
		tap(R.id.okCancelButton);
		waitFor("Unsupported bits", 2000);

		tap(R.id.fileLoad);
		waitFor("u8", 2000);
		// Band 1 is the item just above the middle, moving the selection from "u8" back to "tone".
		tapItem(R.id.fileMenuView, 1);
		assertEquals("tone", message());
		tap(R.id.okCancelButton);
		waitFor("playing 'tone'...", 2000);
		waitFor("reaching end of 'tone'...", 3000);
	}

	@Test
	public void anEmptyLibraryHasNoSoundFiles() throws Exception {
		Host.setUp(true);
		start(AudioDspActivityLittle.class);
		tap(R.id.fileLoad);
		waitFor("no sound files !", 2000);
	}

	/** The media library's rows. */
	private List<String> library() {
		List<String> paths = new ArrayList<String>();
		// Sorted by path, so the whole list can be compared with an expected list.
		try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.MediaColumns.DATA}, null, null, MediaStore.MediaColumns.DATA)) {
			while (cursor.moveToNext())
				paths.add(cursor.getString(0));
		}
		return paths;
	}

	@Test
	public void anMp3OpensTheSamplingMenuAndItsSampleIsPlayed() throws Exception {
		sdCardFile("Music/song.mp3", Files.readAllBytes(Mp3Test.TONE.toPath()));
		Host.setUp(true);
		start(AudioDspActivityLittle.class);
		tap(R.id.fileLoad);
		waitFor("song", 2000);
		// On an MP3, the first OK opens the sampling menu instead of playing; the second OK starts
		// sampling.
		tap(R.id.okCancelButton);
		assertEquals("ready for sampling 'song.mp3'", message());
		tap(R.id.okCancelButton);
		waitFor("sampling 'song'...", 2000);
		Thread.sleep(400);
		draw();
		// the decoded tone reaches the output
		short[] played = ShadowAudioDevice.played();
		float[] decoded = new float[played.length];
		for (int i = 0; i < played.length; i++)
			decoded[i] = played[i];
		// Between sample 4410 and 22050, 0.4 s, a 1000 Hz tone crosses zero about 800 times: 800 /
		// 2 * 44100 / 17640 = 1000, within 20 Hz.
		assertEquals(1000, Mp3Test.frequency(decoded, 4410, 22050, RATE), 20);

		// The third OK ends the sample; sample.wav must match the played output from its first
		// sample on.
		tap(R.id.okCancelButton);
		waitFor("playing 'sample'...", 3000);
		short[] sample = wavSamples(new File(AudioDspActivity.mTempDirectory, "sample.wav"));
		assertTrue(sample.length > RATE / 4);
		for (int i = 0; i < sample.length; i++)
			assertEquals("sample " + i, played[i], sample[i]);
	}

	@Test
	public void runningOutOfMemoryAfterTheStartMarkMakesTheSample() throws Exception {
		byte[] tone = Files.readAllBytes(Mp3Test.TONE.toPath());
		ByteArrayOutputStream song = new ByteArrayOutputStream();
		// Three copies of the tone MP3 joined, a song long enough to outlast the free space
		// registered below.
		for (int i = 0; i < 3; i++)
			song.write(tone);
		sdCardFile("Music/song.mp3", song.toByteArray());
		Host.setUp(true);
		// room for 2.5 s of the played sound, which runs 1.5 s ahead of what is heard
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDataDir(), 100, 60, 60);
		start(AudioDspActivityLittle.class);
		tap(R.id.fileLoad);
		waitFor("song", 2000);
		tap(R.id.okCancelButton);
		// PLAY plays the song without sampling; the later OK marks the start, and no STOP is
		// tapped, so only the lack of room can end the sample.
		tap(R.id.play);
		waitFor("playing 'song'...", 2000);
		Thread.sleep(300);
		tap(R.id.okCancelButton);
		assertEquals("sampling 'song'...", message());
		waitFor("playing 'sample'...", 5000);
	}

	@Test
	public void proSavesEachSampleBesideTheMp3() throws Exception {
		File song = sdCardFile("Music/song.mp3", Files.readAllBytes(Mp3Test.TONE.toPath()));
		Host.setUp(true);
		start(AudioDspActivityPro.class);
		tap(R.id.fileLoad);
		waitFor("song", 2000);
		tap(R.id.okCancelButton);
		// PLAY listens first, then START marks the start and STOP the end
		tap(R.id.play);
		waitFor("playing 'song'...", 2000);
		tap(R.id.okCancelButton);
		assertEquals("sampling 'song'...", message());
		Thread.sleep(200);
		tap(R.id.okCancelButton);
		waitFor("ready for saving sample", 3000);
		tap(R.id.okCancelButton);
		// The sample is saved beside the MP3 as song.sample1.wav and played at once.
		waitFor("playing 'song.sample1'...", 3000);
		File first = new File(song.getParentFile(), "song.sample1.wav");
		assertTrue(wavSamples(first).length > RATE / 10);
		assertTrue(library().contains(first.getPath()));

		tap(R.id.fileLoad);
		waitFor("song", 2000);
		// This time OK starts sampling straight away, without PLAY; the saved name's number goes
		// up to 2.
		tap(R.id.okCancelButton);
		tap(R.id.okCancelButton);
		waitFor("sampling 'song'...", 2000);
		tap(R.id.okCancelButton);
		waitFor("ready for saving sample", 3000);
		tap(R.id.okCancelButton);
		waitFor("playing 'song.sample2'...", 3000);
		assertTrue(library().contains(new File(song.getParentFile(), "song.sample2.wav").getPath()));
	}

	@Test
	public void proSavesThePlayedFilteredSoundAndPlaysIt() throws Exception {
		sdCardFile("Music/tone.wav", toneWav(RATE));
		Host.setUp(true);
		start(AudioDspActivityPro.class);
		tap(R.id.fileSave);
		// Nothing has been played yet.
		assertEquals("nothing to save", message());
		// Band 0, two above the middle, selects PHASING, as the next assert checks.
		tapItem(R.id.effectView, 0);
		assertEquals(MetaFilter.FilterType.PHASING.ordinal(), ((EffectView) view(R.id.effectView)).getItemIndex());
		tap(R.id.play, 0.5f, 0.98f);
		tap(R.id.fileLoad);
		waitFor("tone", 2000);
		tap(R.id.okCancelButton);
		waitFor("playing 'tone'...", 2000);
		Thread.sleep(400);
		tap(R.id.fileSave);
		// While the file is playing, saving goes into the alarms folder under the SD card.
		waitFor("ready for saving into 'alarms'", 2000);
		tap(R.id.okCancelButton);
		waitFor("playing 'tone.sample1'...", 3000);
		// After saving, the effect list is back on NONE.
		assertEquals(MetaFilter.FilterType.NONE.ordinal(), ((EffectView) view(R.id.effectView)).getItemIndex());
		File saved = new File(Host.SDCARD, "media/audio/alarms/tone.sample1.wav");
		assertTrue(library().contains(saved.getPath()));
		// the phased sound, as the output played it, up to the head position
		short[] samples = wavSamples(saved);
		short[] played = ShadowAudioDevice.played();
		assertTrue(samples.length > RATE / 4);
		int changed = 0;
		for (int i = 0; i < samples.length; i++) {
			assertEquals("sample " + i, played[i], samples[i]);
			if (Math.abs(samples[i] - toneSample(i)) > 100)
				changed++;
		}
		// More than half the samples differ from the raw tone by more than 100, so the effect was
		// applied before saving.
		assertTrue(changed > samples.length / 2);
	}

	@Test
	public void savingNeedsTheProEditionAndAnSdCard() throws Exception {
		Host.setUp(true);
		start(AudioDspActivityLittle.class);
		tap(R.id.fileSave);
		assertEquals("sorry : to save sounds you must use the PRO version", message());
		destroy();
		// After the Little edition refuses, a Pro start without an SD card is refused too.
		Host.setUp(false);
		start(AudioDspActivityPro.class);
		tap(R.id.fileSave);
		assertEquals("sorry : no SD card detected ", message());
	}

	@Test
	public void proDeletesASampleOnlyOnYes() throws Exception {
		sdCardFile("Music/tone.wav", toneWav(RATE / 10));
		File sample = sdCardFile("Music/tone.sample1.wav", toneWav(RATE / 10));
		Host.setUp(true);
		start(AudioDspActivityPro.class);
		tap(R.id.fileLoad);
		waitFor("tone.sample1", 2000);
		// The delete button shows only while a sample file is selected: visible for
		// "tone.sample1", gone for "tone".
		assertEquals(View.VISIBLE, view(R.id.deleteButton).getVisibility());
		tapItem(R.id.fileMenuView, 3);
		assertEquals("tone", message());
		assertEquals(View.GONE, view(R.id.deleteButton).getVisibility());
		tapItem(R.id.fileMenuView, 1);
		assertEquals(View.VISIBLE, view(R.id.deleteButton).getVisibility());
		tap(R.id.deleteButton);
		assertEquals("ready for deleting tone.sample1", message());
		// CANCEL leaves the file in place.
		tap(R.id.okCancelButton, 0.5f, 0.75f);
		assertEquals("tone.sample1", message());
		assertTrue(sample.exists());
		tap(R.id.deleteButton);
		tap(R.id.okCancelButton);
		waitFor("ready", 2000);
		assertTrue(!sample.exists());
		// Deleting removes the library row too, leaving only the original tone.
		assertEquals(Arrays.asList(new File(Host.SDCARD, "Music/tone.wav").getPath()), library());
	}
}
