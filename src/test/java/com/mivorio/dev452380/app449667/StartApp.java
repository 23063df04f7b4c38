/*
 * Runs the app under Robolectric with native graphics and captures its first screen. start() opens
 * a StreamServer before anything else, then asks the package manager for the launcher Intent and
 * drives that activity through its lifecycle. It drains the main looper, lays out the decor view
 * at a fixed 480x800 and draws it into a bitmap for the PNG. printTexts then walks the same view
 * tree depth-first.
 */
package com.mivorio.dev452380.app449667;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// Starts the app in Robolectric: starts the stand-in stream server on the loopback port the app's
// resources name, launches the manifest's launcher activity, writes target/start.png and prints the
// texts on the screen. Run with: mvn -q test-compile exec:java
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Created before the activity so the server is already listening when the app's first
		// requests go out; the port is fixed rather than 0 because it has to match the one the app
		// is built to call.
		new StreamServer(8765, new File("stubs/audio"));
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// getLaunchIntentForPackage gives null when the manifest has no launcher activity, and the
		// next line would then fail with a NullPointerException.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() moves the activity through create, start, postCreate, resume and visible, so its
		// views exist before the looper is drained.
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		// Runs what the lifecycle and the screen posted to the main looper, so delayed UI updates
		// appear in the picture.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force a 480x800 layout regardless of the emulated display, so the layout
		// matches the bitmap size below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + type.getName() + ", screen written to " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown requires this view and every ancestor to be visible, so texts inside hidden
		// groups are skipped even though the recursion still descends into them.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
