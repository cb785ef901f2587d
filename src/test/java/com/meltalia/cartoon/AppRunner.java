/*
 * Drives the app from LoadingActivity to MainTabActivity. On each pass the loop takes the intent
 * the current activity started, builds that activity under Robolectric, lets it settle and saves a
 * screenshot. Once the tabs show, it steps through every tab after the first and captures each
 * one. The step counter prefixes the file names, so the PNGs sort in the order the screens were
 * reached.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from LoadingActivity on an online device against the
 * replacement comic service, follows the activities it starts as Android would until the main tabs
 * show, and writes a PNG of each screen it reached to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		TestSupport.device(true);
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		int step = 1;
		screenshot(activity, step++ + "-" + activity.getClass().getSimpleName());
		while (!(activity instanceof MainTabActivity)) {
			// Waits up to 30 seconds for the current activity to start another one, and builds
			// whatever class that intent names.
			Intent next = TestSupport.nextStarted(activity, 30000);
			Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(target, next).setup().get();
			settle();
			screenshot(activity, step++ + "-" + activity.getClass().getSimpleName());
		}
		TabHost tabs = ((MainTabActivity) activity).getTabHost();
		// Starts at 1 because tab 0 is already on screen and was captured in the loop above.
		for (int i = 1; i < tabs.getTabWidget().getTabCount(); i++) {
			tabs.setCurrentTab(i);
			settle();
			screenshot(activity, step++ + "-tab" + i);
		}
		System.out.println("screens written to " + new File("target/screens").getAbsolutePath());
	}

	/**
	 * Runs 40 rounds of TestSupport.idle with a 50 ms sleep between them, about two seconds of
	 * wall time, so work posted from background threads can reach the screen before the capture.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			TestSupport.idle();
			Thread.sleep(50);
		}
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A decor view that has not been laid out reports 0 in both dimensions, and
		// Bitmap.createBitmap rejects zero sizes, so 480 by 800 is used instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
