package com.caltaro.transparentphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

import java.util.function.BooleanSupplier;

/**
 * The phone's part for the tests: a back camera, granted permissions, the bound CameraService and
 * the main looper.
 */
abstract class PhoneTest {

	final Application app = RuntimeEnvironment.getApplication();
	CameraService service;

	@Before
	public void phone() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ShadowSettings.setCanDrawOverlays(true);
		menuPrefs().edit().putBoolean("FIRST_TIME\t", false).commit();
	}

	@After
	public void stopService() {
		if (service != null) {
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
		return org.robolectric.util.ReflectionHelpers.getStaticField(CameraService.class, "camera");
	}

	/** The windows that CameraService has laid over other apps. */
	java.util.List<android.view.View> overlays() {
		java.util.List<android.view.View> views = new java.util.ArrayList<>(((org.robolectric.shadows.ShadowWindowManagerImpl)
				org.robolectric.shadow.api.Shadow.extract(service.windowManager)).getViews());
		views.removeIf(view -> !(view instanceof android.widget.RelativeLayout));
		return views;
	}

	SharedPreferences menuPrefs() {
		return app.getSharedPreferences("MenuActivity", 0);
	}

	ActivityController<MenuActivity> menu(Intent intent) {
		return Robolectric.buildActivity(MenuActivity.class, intent).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for what worker threads post to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
