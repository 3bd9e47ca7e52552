package com.ixrania.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Host stand-in for the phone's audio output device (stock Robolectric accepts no shorts and
 * never reaches a marker): an AudioTrack's writes of shorts are accepted, counted and kept; its
 * playback head advances as a device plays them, in real time at the track's rate while it plays
 * (a full buffer makes a blocking write wait); and when the head reaches the marker set with
 * setNotificationMarkerPosition, the track's listener gets onMarkerReached through its handler,
 * the way the native side delivers it on a phone.
 */
@Implements(AudioTrack.class)
public class ShadowAudioDevice extends ShadowAudioTrack {
	private static final int NATIVE_EVENT_MARKER = 3;
	private static short[] sPlayed = new short[1 << 16];
	private static int sPlayedCount = 0;

	@RealObject
	private AudioTrack mTrack;
	private long mWritten = 0;
	private long mHeadAtStart = 0;
	private long mStartNanos;
	private boolean mPlaying = false;
	private boolean mReleased = false;
	private int mMarker = 0;
	private boolean mMarkerReached = false;
	private Thread mClock = null;

	/** Every short written to the device since the last clearPlayed, in order. */
	public static synchronized short[] played() {
		return Arrays.copyOf(sPlayed, sPlayedCount);
	}

	public static synchronized void clearPlayed() {
		sPlayedCount = 0;
	}

	private static synchronized void keep(short[] data, int offset, int size) {
		if (sPlayedCount + size > sPlayed.length)
			sPlayed = Arrays.copyOf(sPlayed, 2 * (sPlayedCount + size));
		System.arraycopy(data, offset, sPlayed, sPlayedCount, size);
		sPlayedCount += size;
	}

	/** The frames played so far; a head that catches up with the writes waits there for more. */
	private synchronized long head() {
		if (mPlaying) {
			long now = System.nanoTime();
			long head = mHeadAtStart + (now - mStartNanos) * mTrack.getSampleRate() / 1000000000L;
			if (head < mWritten)
				return head;
			mHeadAtStart = mWritten;
			mStartNanos = now;
		}
		return mHeadAtStart;
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (this) {
			try {
				while (blocking && !mReleased && mWritten + size - head() > mTrack.getBufferSizeInFrames())
					wait(5);
			} catch (InterruptedException e) {
				return 0;
			}
			if (mReleased)
				return AudioTrack.ERROR_INVALID_OPERATION;
			mWritten += size;
		}
		keep(data, offset, size);
		return size;
	}

	@Override
	@Implementation
	protected int getPlaybackHeadPosition() {
		return (int) head();
	}

	@Implementation
	protected synchronized void native_start() {
		if (!mPlaying) {
			mPlaying = true;
			mStartNanos = System.nanoTime();
		}
		if (mClock == null) {
			mClock = new Thread(this::runClock, "audio device");
			mClock.setDaemon(true);
			mClock.start();
		}
	}

	@Implementation
	protected synchronized void native_pause() {
		mHeadAtStart = head();
		mPlaying = false;
	}

	@Implementation
	protected void native_stop() {
		native_pause();
	}

	@Implementation
	protected synchronized void native_release() {
		native_pause();
		mReleased = true;
	}

	@Implementation
	protected synchronized int native_set_marker_pos(int marker) {
		mMarker = marker;
		mMarkerReached = false;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected synchronized int native_get_marker_pos() {
		return mMarker;
	}

	private void runClock() {
		while (true) {
			boolean reached;
			synchronized (this) {
				if (mReleased)
					return;
				reached = mMarker > 0 && !mMarkerReached && head() >= mMarker;
				if (reached)
					mMarkerReached = true;
			}
			if (reached)
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
						ClassParameter.from(Object.class, new WeakReference<AudioTrack>(mTrack)),
						ClassParameter.from(int.class, NATIVE_EVENT_MARKER),
						ClassParameter.from(int.class, 0),
						ClassParameter.from(int.class, 0),
						ClassParameter.from(Object.class, null));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
