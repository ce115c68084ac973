/*
 * Hosts the camera preview on its own surface and keeps one frame-sized byte buffer for it. When
 * the surface is created, it picks a supported preview size according to the quality level,
 * applies it, starts the preview and sizes the buffer. surfaceChanged sizes the buffer again, and
 * surfaceDestroyed drops it so the next change allocates a fresh one. addBuffer hands the single
 * buffer back to the camera's callback queue, and callers invoke it after each frame they read.
 */
package com.caltaro.transparentphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	private Camera camera;
	private Context context;
	private int quality;
	private int previewWidth, previewHeight;

	/**
	 * Holds one preview frame. It is null until updateBufferSize first runs and becomes null again
	 * after surfaceDestroyed; each reallocation queues the new array with the camera at once.
	 */
	public byte[] previewBuffer = null;

	public CameraPreview(Context context, Camera camera, int quality) {
		super(context);
		this.context = context;
		this.camera = camera;
		this.quality = quality;
		holder = getHolder();
		holder.addCallback(this);
		// Push buffers are the surface type that older Android versions require for camera
		// preview; newer versions ignore the setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Reallocates when the preview size changes or surfaceDestroyed dropped the buffer. Example:
	 * NV21 at 12 bits per pixel, 640x480, gives 640*480*1.5 = 460800 bytes.
	 */
	private void updateBufferSize() {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size previewSize = parameters.getPreviewSize();
		if (previewBuffer == null || previewSize.width != previewWidth || previewSize.height != previewHeight) {
			previewWidth = previewSize.width;
			previewHeight = previewSize.height;
			previewBuffer = new byte[(int) (previewWidth
					* previewHeight
					* (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0f))];
			addBuffer();
		}
	}

	public void addBuffer() {
		// Skips quietly when no camera was given or the buffer was dropped by surfaceDestroyed.
		if (camera != null && previewBuffer != null) {
			camera.addCallbackBuffer(previewBuffer);
		}
	}

	public int getCameraPreviewHeight() {
		return previewHeight;
	}

	public int getCameraPreviewWidth() {
		return previewWidth;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		updateBufferSize();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void surfaceCreated(SurfaceHolder holder) {
		Camera.Parameters parameters = camera.getParameters();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width;
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}

		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Collections.sort(sizes, new Comparator<Camera.Size>() {
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				// Sorts sizes in ascending order by pixel area, so that a higher index means a
				// larger preview.
				return lhs.width * lhs.height > rhs.width * rhs.height ? 1 : -1;
			}
		});

		int i = sizes.size() - 1;
		// Scales the last index by quality out of 5. With 10 sizes and quality 3, the index is
		// 9*3/5 = 5; quality 0 picks the smallest size and quality 5 the largest.
		i = i * quality / 5;
		parameters.setPreviewSize(sizes.get(i).width, sizes.get(i).height);

		// The size has to be applied before startPreview, because the preview runs at whatever
		// size is set when it starts.
		camera.setParameters(parameters);

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Runs after the preview has started, so the buffer matches the size the camera
			// actually accepted.
			updateBufferSize();
		} catch (Exception e) {
			Logger.log("Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the buffer makes the next updateBufferSize allocate again even if the size is
		// unchanged.
		previewBuffer = null;
	}
}
