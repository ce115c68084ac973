/*
 * Runs a live wallpaper engine that shows the camera preview on the wallpaper surface. Becoming
 * visible opens the camera and starts the preview. Becoming hidden or losing the surface stops and
 * releases it, so the camera field is non-null only between those calls.
 */
package com.caltaro.transparentphone;

import android.hardware.Camera;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * Live wallpaper showing the camera preview. The camera is held only while the wallpaper is
 * visible, so foreground mode and other apps can have it.
 */
public class CameraWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new CameraEngine();
	}

	class CameraEngine extends Engine {

		/**
		 * Null whenever no camera is held. Both startPreview and releaseCamera test it, so
		 * repeated visibility calls never open the camera twice or release it twice.
		 */
		private Camera camera;

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				startPreview();
			} else {
				releaseCamera();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			releaseCamera();
			super.onSurfaceDestroyed(holder);
		}

		/** Shows nothing when there is no camera. */
		private void startPreview() {
			if (camera == null) {
				camera = CameraService.openCamera();
			}
			if (camera != null) {
				try {
					CameraService.setCameraDisplayOrientation((WindowManager) getSystemService(WINDOW_SERVICE), 0, camera);
					camera.setPreviewDisplay(getSurfaceHolder());
					camera.startPreview();
				} catch (Exception e) {
					Logger.log("Error setting wallpaper preview: " + e.getMessage());
					releaseCamera();
				}
			}
		}

		private void releaseCamera() {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
	}
}
