package com.ixrania.audiodsp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixrania.stubs.Host;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts an edition under Robolectric and drives it as a user does: draws it (the views measure
 * their touch areas at their first draw), touches its views and waits for the message line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ActivityController<? extends AudioDspActivity> controller;
	protected AudioDspActivity activity;

	protected void start(Class<? extends AudioDspActivity> edition) {
		controller = Robolectric.buildActivity(edition).setup();
		activity = controller.get();
		draw();
	}

	@After
	public void destroy() {
		if (controller != null)
			controller.pause().stop().destroy();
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

	protected void tap(int id) {
		View view = view(id);
		tap(view, view.getWidth() / 2f, view.getHeight() / 4f);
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
