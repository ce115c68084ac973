/*
 * Checks that the wallpaper engine holds a previewing camera on its own surface holder while
 * visible, releases it when hidden, and keeps no camera when opening fails.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraWallpaperServiceTest extends PhoneTest {

	/**
	 * Each test gets an engine from a freshly created service.
	 */
	private final WallpaperService.Engine engine =
			Robolectric.buildService(CameraWallpaperService.class).create().get().onCreateEngine();

	@Test
	public void previewsTheCameraWhileVisible() {
		engine.onVisibilityChanged(true);
		// The engine's private field is read by reflection, since the engine has no getter for it.
		Camera camera = ReflectionHelpers.getField(engine, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(engine.getSurfaceHolder(), shadowOf(camera).getPreviewDisplay());

		engine.onVisibilityChanged(false);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	@Config(shadows = CameraServiceTest.NoCamera.class)
	public void showsNothingWithoutCamera() {
		engine.onVisibilityChanged(true);
		// NoCamera makes opening throw, so the engine is left without a camera.
		assertNull(ReflectionHelpers.getField(engine, "camera"));
	}
}
