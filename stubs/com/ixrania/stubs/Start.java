package com.ixrania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixrania.audioeffectslittle.AudioDspActivityLittle;
import com.ixrania.audioeffectspro.AudioDspActivityPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start of each edition on this machine, Robolectric standing for the phone:
 * "mvn test -Dtest=Start#little" (or Start#pro) starts that edition's activity with the host
 * stand-ins of this folder, a mounted SD card (target/sdcard) and free space, draws its window
 * into target/little.png (or pro.png) and prints the message line's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void little() throws IOException {
		start(AudioDspActivityLittle.class, "little");
	}

	@Test
	public void pro() throws IOException {
		start(AudioDspActivityPro.class, "pro");
	}

	private static void start(Class<? extends Activity> edition, String name) throws IOException {
		Host.setUp(true);
		Activity activity = Robolectric.buildActivity(edition).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + " edition: " + Host.message(activity) + " (screen in " + png + ")");
	}
}
