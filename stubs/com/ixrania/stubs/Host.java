package com.ixrania.stubs;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.ixrania.audioeffectslittle.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The host's part of the phone under Robolectric, set before an edition starts: the SD card
 * (always target/sdcard, mounted or not), free space on it and on the app's data folder, and the
 * media library stand-in registered for the authority "media".
 */
public final class Host {
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	private static final int FREE_BLOCKS = 100000;

	private Host() {
	}

	public static void setUp(boolean sdCardMounted) {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(sdCardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		Application application = RuntimeEnvironment.getApplication();
		ShadowStatFs.registerStats(SDCARD, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
		ShadowStatFs.registerStats(application.getDataDir(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
	}

	/** The text of the activity's message line. */
	public static String message(Activity activity) {
		return ReflectionHelpers.getField(activity.findViewById(R.id.messages), "mMessage");
	}
}
