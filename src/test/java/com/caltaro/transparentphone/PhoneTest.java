/*
 * Base class for the Robolectric tests. Before each test it fakes a device with camera 0 at
 * orientation 90, camera and overlay permissions granted, and the first-run flag cleared. After
 * each test it destroys any CameraService it created. Its helpers bind the service, read its
 * static camera, list its overlay windows, open the menu and pump the main looper.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for the tests: a back camera, granted permissions, the bound CameraService and
 * the main looper.
 */
abstract class PhoneTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by startService, so null means the test never created a service.
	 */
	CameraService service;

	@Before
	public void phone() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ShadowSettings.setCanDrawOverlays(true);
		// Cleared so that menus built in tests do not open the first-run info dialog.
		menuPrefs().edit().putBoolean("FIRST_TIME\t", false).commit();
	}

	@After
	public void stopService() {
		if (service != null) {
			// Called directly, since the service was built by hand.
			service.onDestroy();
		}
	}

	/** Creates CameraService and hands its binder to whoever binds it, as the phone does. */
	CameraService startService() {
		service = Robolectric.buildService(CameraService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class),
				service.onBind(null));
		return service;
	}

	static Camera camera() {
		return ReflectionHelpers.getStaticField(CameraService.class, "camera");
	}

	/** The windows that CameraService has laid over other apps. */
	List<View> overlays() {
		List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews());
		// Keeps only the RelativeLayout windows, which are the overlay roots, and drops any other
		// views the window manager holds.
		views.removeIf(view -> !(view instanceof RelativeLayout));
		return views;
	}

	SharedPreferences menuPrefs() {
		return app.getSharedPreferences("MenuActivity", 0);
	}

	ActivityController<MenuActivity> menu() {
		return Robolectric.buildActivity(MenuActivity.class).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for what worker threads post to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of idling plus a 50 ms sleep, about five seconds, before the final
		// assertion fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
