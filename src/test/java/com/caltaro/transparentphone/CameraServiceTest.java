/*
 * Drives CameraService through its messenger and a shadowed camera. It tests frame conversion to
 * ARGB, the turning of drawn frames below API 14, stretching in CameraDrawer, and stopping when no
 * camera opens. Each message carries a transparency and a rotation in its bundle, and the looper
 * is idled after sending so the service's handler has run.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraServiceTest extends PhoneTest {

	/** A phone whose camera cannot be opened. */
	@Implements(Camera.class)
	public static class NoCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	private void send(int what, int transparency, int rotation) throws Exception {
		Message message = Message.obtain(null, what);
		Bundle settings = new Bundle();
		settings.putInt("TRANSPARENT_CAMERA_TRANSPARENCY", transparency);
		settings.putInt("TRANSPARENT_CAMERA_ROTATION", rotation);
		message.setData(settings);
		service.messenger.send(message);
		idle();
	}

	/**
	 * Below API 14 the overlay draws frames itself. Only the frame's top left 2x2 block is white,
	 * so the white corner tells each turn.
	 */
	@Test
	public void framesBelowApi14AreConvertedTurnedAndDrawn() throws Exception {
		startService();
		// Forces the path in which the overlay converts and draws frames itself.
		ReflectionHelpers.setStaticField(CameraService.class, "useTextureView", false);
		send(0, 190, 0);
		CameraDrawer drawer = CameraService.drawer;
		CameraPreview preview = (CameraPreview) ((ViewGroup) drawer.getParent()).getChildAt(0);
		// Called directly so the preview sets up the camera and queues its first callback buffer.
		preview.surfaceCreated(preview.getHolder());

		ShadowCamera camera = shadowOf(camera());
		int width = preview.getCameraPreviewWidth();
		int height = preview.getCameraPreviewHeight();
		byte[] frame = camera.getAddedCallbackBuffers().get(0);
		// An NV21 frame holds width*height luma bytes, followed by half as many interleaved chroma
		// bytes.
		assertEquals(width * height * 3 / 2, frame.length);
		Arrays.fill(frame, (byte) 128);
		// Chroma 128 is neutral and luma 0 is black, so only the 2x2 block set to 255 comes out
		// white.
		Arrays.fill(frame, 0, width * height, (byte) 0);
		frame[0] = frame[1] = frame[width] = frame[width + 1] = (byte) 255;

		// Auto: sensor 90 with the display at 180 gives 270.
		shadowOf(service.windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		// Each row gives a rotation and the x, y where the white corner must land. Turning by 90
		// swaps width and height, so the corner moves to x height-1. Integer.MIN_VALUE is the
		// automatic case traced above.
		int[][] turns = {{0, 0, 0}, {90, height - 1, 0}, {180, width - 1, height - 1},
				{Integer.MIN_VALUE, 0, width - 1}};
		for (int[] turn : turns) {
			Bitmap before = drawer.bitmap;
			send(2, 190, turn[0]);
			camera.invokePreviewCallback(frame);
			// Comparing with the previous bitmap makes each turn wait for its own converted frame,
			// not a leftover one.
			waitFor(() -> drawer.bitmap != null && drawer.bitmap != before);
			Bitmap bitmap = drawer.bitmap;
			int x = turn[1], y = turn[2];
			assertEquals(Color.argb(190, 255, 255, 255), bitmap.getPixel(x, y));
			assertEquals(Color.argb(190, 0, 0, 0), bitmap.getPixel(bitmap.getWidth() - 1 - x, bitmap.getHeight() - 1 - y));
		}
		// One buffer comes from surface creation, plus one re-added after each of the four frames.
		assertEquals(5, camera.getAddedCallbackBuffers().size());

		// Back from a pause at the same preview size, a buffer is queued again.
		preview.surfaceDestroyed(preview.getHolder());
		preview.surfaceCreated(preview.getHolder());
		assertEquals(6, camera.getAddedCallbackBuffers().size());
	}

	@Test
	public void convertFrameKeepsColoursAndSetsTheAlpha() {
		// 4x2 NV21: eight luma bytes, then one V/U pair for each 2x2 block.
		byte[] frame = {0, 50, 100, (byte) 150, (byte) 200, (byte) 250, 16, 32, (byte) 128, (byte) 128, (byte) 178, 78};
		// Pixel 1 is luma 50, and pixel 4, the first of row two, is luma 200. Both share the
		// neutral 128 pair and stay grey.
		int[] argb = CameraService.convertFrame(frame, new int[8], 4, 2, (byte) 255);

		assertEquals(Color.argb(255, 50, 50, 50), argb[1]);
		assertEquals(Color.argb(255, 200, 200, 200), argb[4]);
		// Pixel 3 is luma 150 in the second block. Its V 178 and U 78 lie 50 above and 50 below
		// 128, which shifts red by +68, green by -18 and blue by -86.
		assertEquals(Color.argb(255, 150 + 68, 150 - 18, 150 - 86), argb[3]);
	}

	@Test
	public void drawerStretchesTheBitmapOverTheView() {
		CameraDrawer drawer = new CameraDrawer(app);
		// A 2x2 bitmap over an 8x4 view makes each bitmap pixel 4 wide and 2 high. So (3,1) falls
		// in the red top left and (4,2) in the blue bottom right.
		drawer.layout(0, 0, 8, 4);
		Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		frame.setPixel(1, 1, Color.BLUE);
		drawer.setNewBitmap(frame);

		Bitmap screen = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		drawer.onDraw(new Canvas(screen));

		assertEquals(Color.RED, screen.getPixel(3, 1));
		assertEquals(Color.BLUE, screen.getPixel(4, 2));
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void withoutCameraSaysSoAndStops() throws Exception {
		startService();
		// Opening the camera throws under NoCamera, so the service shows a toast, stops itself and
		// leaves its camera null.
		send(0, 170, 0);

		assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(camera());
	}
}
