/*
 * Drives a cold start under Robolectric and records what happens rather than checking screen
 * content. It resolves the launcher from the manifest, waits for the activity to finish, and
 * prints the visible text. It then writes a PNG of the decor view and asserts that the activity
 * finished and that the isFriend preference is still false.
 */
package com.bradatix.showup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher activity as a user would, with the services of stubs/ up,
 * prints what the screen shows and whether the activity finished, and writes
 * target/screenshots/start.png. Nothing here passes the device admission check, so the server's
 * refusal closes the activity. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void startTheApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Gives the shadow TelephonyManager a fixed device id, so any device-id lookup during
		// start returns a value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The launcher is found through the package manager, so the test follows whatever activity
		// the manifest marks as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup takes the activity through create, start and resume before the wait begins.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idles the main looper between polls, and fails the test if the activity has not started
		// finishing within 40 seconds.
		TestSupport.waitFor("the admission check", 40000, activity::isFinishing);

		View screen = activity.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		collectText(screen, shown);
		System.out.println("Launcher: " + launcher.getName());
		System.out.println("Screen shows: " + (shown.length() == 0 ? "(nothing)" : shown.toString().trim()));
		System.out.println("Activity finished: " + activity.isFinishing());

		// Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 pixel
		// even if the view was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/start.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());

		assertTrue(activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isFriend", false));
	}

	private static void collectText(View v, StringBuilder out) {
		// Invisible and gone views are skipped along with all their children. Visible ones are
		// searched depth first, and the text of each non-empty TextView, buttons included, is
		// appended with a separator.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectText(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
