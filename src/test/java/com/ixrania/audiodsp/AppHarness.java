package com.ixrania.audiodsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixrania.audioeffectslittle.R;
import com.ixrania.stubs.Host;
import com.ixrania.stubs.ShadowAudioDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts an edition under Robolectric and drives it as a user does: draws it (the views measure
 * their touch areas at their first draw), touches its views and waits for the message line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ActivityController<? extends AudioDspActivity> controller;
	protected AudioDspActivity activity;

	static final int RATE = 44100;
	static final short AMPLITUDE = 8000;

	/** The microphone's sample i: a 1000 Hz tone. */
	static short toneSample(long i) {
		return (short) (AMPLITUDE * Math.sin(2 * Math.PI * 1000 * i / RATE));
	}

	@Before
	public void quietDeviceAndEmptySdCard() throws IOException {
		ShadowAudioDevice.clearPlayed();
		if (Host.SDCARD.exists())
			try (Stream<Path> files = Files.walk(Host.SDCARD.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}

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

	/** Records the microphone for a while, and returns the recording once it is closed. */
	protected File record(long milliseconds) throws Exception {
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

	/** A file put on the SD card before the media library starts. */
	protected static File sdCardFile(String path, byte[] content) throws IOException {
		File file = new File(Host.SDCARD, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	/** A mono 44100 Hz WAV file of the 1000 Hz tone. */
	protected static byte[] toneWav(int samples) {
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put(WavReader.createHeader(RATE, 2 * samples, 1));
		for (int i = 0; i < samples; i++)
			wav.putShort(toneSample(i));
		return wav.array();
	}

	/** The samples the microphone gave so far. */
	protected volatile long microphoneSamples;

	/** The microphone hears the 1000 Hz tone, delivered in real time. */
	protected void microphone() {
		microphoneSamples = 0;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					short sample = toneSample(microphoneSamples++);
					data[i] = (byte) sample;
					data[i + 1] = (byte) (sample >> 8);
				}
				try {
					Thread.sleep(size * 1000L / 2 / RATE);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	protected void start(Class<? extends AudioDspActivity> edition) {
		controller = Robolectric.buildActivity(edition).setup();
		activity = controller.get();
		draw();
	}

	@After
	public void destroy() {
		if (controller != null) {
			controller.pause();
			// the player and the recorder pause after their current chunk: then the activity
			// destroys them at once, and removes its tmp files before the next test starts
			Player player;
			Recorder recorder;
			do {
				shadowOf(Looper.getMainLooper()).idle();
				player = ReflectionHelpers.getField(activity, "mPlayer");
				recorder = ReflectionHelpers.getField(activity, "mRecorder");
			} while ((player != null && player.isPlaying()) || (recorder != null && recorder.isRecording()));
			controller.stop().destroy();
		}
		controller = null;
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void draw() {
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	protected String message() {
		return Host.message(activity);
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/** A finger put down at (x, y) in the view and lifted there. */
	protected void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		draw();
	}

	/** A tap at a fraction of the view's width and height. */
	protected void tap(int id, float across, float down) {
		View view = view(id);
		tap(view, across * view.getWidth(), down * view.getHeight());
	}

	/**
	 * A tap in the view's upper middle: record, play, load, save, delete, or OK (CANCEL is at
	 * 0.75 of the height, the play button's loop strip at its bottom).
	 */
	protected void tap(int id) {
		tap(id, 0.5f, 0.25f);
	}

	/**
	 * Taps band 0 to 4 of a list (its middle band, 2, is the selected item) and lets the list
	 * settle on its new item.
	 */
	protected void tapItem(int id, int band) throws InterruptedException {
		View list = view(id);
		tap(list, list.getWidth() / 2f, (band + 0.5f) * list.getHeight() / 5);
		while (ReflectionHelpers.<Boolean>getField(list, "mRunning"))
			Thread.sleep(10);
		draw();
	}

	/** Drags a parameter wheel up, from its bottom to its top. */
	protected void dragWheel(int id) {
		View wheel = view(id);
		RectF molette = ReflectionHelpers.getField(wheel, "mMoletteRect");
		float x = molette.centerX(), y = molette.bottom - 1, dy = molette.height() - 2;
		long down = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, y - dy * step / 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y - dy, 0));
		draw();
	}

	/** Lets the app run until its message line shows text, failing after timeoutMs. */
	protected void waitFor(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!text.equals(message())) {
			if (System.currentTimeMillis() > end)
				fail("waiting for '" + text + "', the message line shows '" + message() + "'");
			Thread.sleep(5);
			draw();
		}
	}
}
