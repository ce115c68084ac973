/*
 * Robolectric test that starts the app through its launcher intent, then keeps building whatever
 * activity each screen starts next until none is started. The last screen must be MenuActivity
 * with a Start button. Its visible texts are printed, and its decor view is rendered to a PNG
 * file.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.io.FileOutputStream;

/**
 * Starts the app as the phone does, from its launcher activity, and follows its hand-offs. Prints
 * the texts of the screen it reaches and writes target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherReachesMenu() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Reports a camera so that the launch is not ended by the no-camera check.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		Activity screen = null;
		Intent next = launch;
		while (next != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			// Runs posted work first, so activities started from handlers are caught too.
			shadowOf(Looper.getMainLooper()).idle();
			// Null ends the loop. Each started intent must name an Activity class in its
			// component, or forName or asSubclass throws.
			next = shadowOf(screen).getNextStartedActivity();
		}

		assertTrue(screen instanceof MenuActivity);
		assertEquals("Start", ((TextView) screen.findViewById(R.id.button1)).getText().toString());
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);
		// Uses the size the decor view got from the layout done in setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// isShown leaves out texts in hidden or gone views and texts under hidden parents.
		if (view instanceof TextView && view.isShown()) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
