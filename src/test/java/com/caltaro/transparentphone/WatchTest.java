/*
 * Feeds watch messages to WearMessageListenerService and checks what follows. With overlay
 * permission, the button path starts CameraService with the saved transparency and rotation, and
 * the menu then shows Stop. Without permission only a toast appears, and other paths do nothing.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchTest extends PhoneTest {

	private final WearMessageListenerService watch =
			Robolectric.buildService(WearMessageListenerService.class).create().get();

	/** What the watch sends. */
	private void press(final String path) {
		// A MessageEvent in which only the path varies; the id, the empty data and the source node
		// are fixed.
		watch.onMessageReceived(new MessageEvent() {
			public int getRequestId() {
				return 1;
			}

			public String getPath() {
				return path;
			}

			public byte[] getData() {
				return new byte[0];
			}

			public String getSourceNodeId() {
				return "watch";
			}
		});
	}

	@Test
	public void buttonStartsTheCameraAndTheMenuShowsStop() {
		menuPrefs().edit().putInt("TRANSPARENT_CAMERA_TRANSPARENCY", 120).putInt("TRANSPARENT_CAMERA_ROTATION", 270).commit();
		press("/Button_Pressed");

		Intent started = shadowOf(watch).getNextStartedService();
		assertEquals(120, started.getIntExtra("TRANSPARENT_CAMERA_TRANSPARENCY", 0));
		assertEquals(270, started.getIntExtra("TRANSPARENT_CAMERA_ROTATION", 0));
		// The recorded intent is handed to a created service by hand, because Robolectric only
		// records started services.
		startService().onStartCommand(started, 0, 1);
		assertEquals(1, overlays().size());
		// Saved transparency 120 becomes overlay alpha 120/255.
		assertEquals(120 / 255f, overlays().get(0).getAlpha(), 0.001);

		assertEquals("Stop", ((Button) menu().get().findViewById(R.id.button1)).getText().toString());
	}

	@Test
	public void withoutOverlayPermissionOnlyAToastAndOtherPathsNothing() {
		press("/other");
		assertNull(shadowOf(watch).getNextStartedService());
		assertNull(ShadowToast.getTextOfLatestToast());

		ShadowSettings.setCanDrawOverlays(false);
		// The lower-case path is handled like /Button_Pressed, since it reaches the permission
		// toast.
		press("/button_pressed");
		assertNull(shadowOf(watch).getNextStartedService());
		assertEquals("Start Transparent Phone on Handheld first!", ShadowToast.getTextOfLatestToast());
		// The started-from-wearable flag stays unset.
		assertFalse(menuPrefs().getBoolean("TransparentPhoneScreen_STARTED_FROM_WEARABLE", false));
	}
}
