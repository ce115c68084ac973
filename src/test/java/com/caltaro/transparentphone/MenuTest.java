/*
 * Robolectric tests of MenuActivity on the shared phone setup. They cover the overlay in
 * foreground mode, wallpaper mode and its picker, permission dialogs, the rate dialog, saved
 * settings, GDPR info, promo icons and the Facebook link. Most tests store preferences, build the
 * menu with openMenu and press Start. They then wait for the service's static camera to appear or
 * vanish, since that work ends on later looper passes.
 */
package com.caltaro.transparentphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltaro.transparentphone.gdpr.GDPRCheckActivity;
import com.caltaro.transparentphone.promo.PromoRotator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends PhoneTest {

	/**
	 * Kept so a test can hand a new intent to the same running menu.
	 */
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;

	private MenuActivity openMenu(boolean foregroundMode) {
		// Written before the menu is built, because the menu shows the saved mode on creation.
		menuPrefs().edit().putBoolean("Transparent_foregroundmode", foregroundMode).commit();
		controller = menu();
		return menu = controller.get();
	}

	/** Start in foreground mode, with the service bound. */
	private void startForeground() throws Exception {
		// The service must exist before the menu binds to it.
		startService();
		openMenu(true);
		startButton().performClick();
		// A camera being open means the overlay is running.
		waitFor(() -> camera() != null);
	}

	private Button startButton() {
		return menu.findViewById(R.id.button1);
	}

	private Intent nextStarted() {
		return shadowOf(menu).getNextStartedActivity();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Registers a package so that getPackageInfo finds it, which is how StoreLauncher checks
	 * installs.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void opensWithSavedSettingsAndInfoOnFirstRun() {
		// Saved transparency 100 shows as bar progress 80, and rotation 180 as spinner position 3.
		// The STARTED flag makes the button read Stop.
		menuPrefs().edit().putInt("TRANSPARENT_CAMERA_TRANSPARENCY", 100).putInt("TRANSPARENT_CAMERA_ROTATION", 180)
				.putBoolean("FIRST_TIME\t", true).commit();
		app.getSharedPreferences("TRANSPARENT_PHONE_SCREEN_HD", 0).edit().putBoolean("STARTED", true).commit();
		openMenu(false);

		assertEquals("Stop", startButton().getText().toString());
		assertEquals(80, ((SeekBar) menu.findViewById(R.id.seekBar1)).getProgress());
		assertEquals(3, ((Spinner) menu.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertFalse(((CheckBox) menu.findViewById(R.id.chb_foegroundmode)).isChecked());
		assertEquals(menu.getString(R.string.info), shadowOf(dialog()).getMessage().toString());

		// The first opening cleared the first-run state, so the second opening shows no dialog.
		ShadowAlertDialog.reset();
		openMenu(false);
		assertNull(dialog());
	}

	@Test
	public void withoutCameraSaysSoAndFinishes() {
		// Without the camera feature, the menu shows a toast and finishes during creation.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		openMenu(false);

		assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void foregroundModeStartsAndStopsTheOverlay() throws Exception {
		startForeground();

		// Starting sends the user to the home screen.
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		assertEquals("Stop", startButton().getText().toString());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		View overlay = overlays().get(0);
		// 170 out of 255 is the alpha used when no transparency was saved.
		assertEquals(170 / 255f, overlay.getAlpha(), 0.001);
		// A TextureView preview, unlike the frame-drawing path in CameraServiceTest.
		assertTrue(((ViewGroup) overlay).getChildAt(0) instanceof TextureView);

		Camera camera = camera();
		startButton().performClick();
		// Stopping goes through the service, so the test waits for the release.
		waitFor(() -> shadowOf(camera).isReleased());

		assertEquals("Start", startButton().getText().toString());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void refusedPermissionsOfferToAskAgain() {
		// With the overlay permission missing, Start asks the settings screen for a result.
		ShadowSettings.setCanDrawOverlays(false);
		openMenu(true);

		startButton().performClick();
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		// A cancelled result leads to a dialog whose positive button asks again.
		shadowOf(menu).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(menu.getString(R.string.permission_title), title(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(menu).getNextStartedActivityForResult().intent.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		// With overlays allowed, a denied camera permission is requested with code 538. A denied
		// answer brings a second dialog and leaves the camera closed.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		startButton().performClick();
		assertEquals(538, shadowOf(menu).getLastRequestedPermission().requestCode);
		menu.onRequestPermissionsResult(538, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(menu.getString(R.string.permission_other_title), title(dialog()));
		assertNull(camera());
	}

	@Test
	public void transparencyBarSavesAndChangesTheRunningOverlay() throws Exception {
		startForeground();
		View overlay = overlays().get(0);
		View preview = ((ViewGroup) overlay).getChildAt(0);

		SeekBar bar = menu.findViewById(R.id.seekBar1);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Progress 235 is saved as 255, so saved values run 20 above the bar, as 100 and 80 did
		// above. At 255 the combined alpha of overlay and preview reaches 1.
		listener.onProgressChanged(bar, 235, true);
		listener.onStopTrackingTouch(bar);

		assertEquals(255, menuPrefs().getInt("TRANSPARENT_CAMERA_TRANSPARENCY", 0));
		waitFor(() -> Math.abs(overlay.getAlpha() * preview.getAlpha() - 1f) < 0.001);
	}

	@Test
	public void orientationChoiceIsSavedSentAndShownAgain() throws Exception {
		startService();
		openMenu(true);
		idle();

		((Spinner) menu.findViewById(R.id.spinner1)).setSelection(2);
		// Position 2 means 90 degrees. The choice reaches both the service's static rotation and
		// the preferences, and a new menu selects it again.
		waitFor(() -> ReflectionHelpers.<Integer>getStaticField(CameraService.class, "rotation") == 90);

		assertEquals(90, menuPrefs().getInt("TRANSPARENT_CAMERA_ROTATION", 0));
		openMenu(true);
		assertEquals(2, ((Spinner) menu.findViewById(R.id.spinner1)).getSelectedItemPosition());
	}

	@Test
	public void wallpaperModeOpensThePickerAndCloses() {
		openMenu(false);

		startButton().performClick();
		// With no RATED_LAST_TIME saved, Start in wallpaper mode shows the rate dialog first, and
		// its negative button goes on to the picker.
		assertEquals(menu.getString(R.string.rate_title), title(dialog()));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);

		ShadowActivity.IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
		// The picker is pointed at CameraWallpaperService, and an OK result closes the menu.
		assertEquals(new ComponentName(app, CameraWallpaperService.class),
				picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		shadowOf(menu).receiveResult(picker.intent, Activity.RESULT_OK, null);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void wallpaperModeWithoutPickerRunsInForeground() throws Exception {
		// checkActivities makes intents with no matching activity fail, so the picker cannot open.
		// The menu then runs the overlay instead and switches to foreground mode.
		shadowOf(app).checkActivities(true);
		startService();
		// A rating time of now keeps the rate dialog away.
		menuPrefs().edit().putLong("RATED_LAST_TIME", System.currentTimeMillis()).commit();
		openMenu(false);

		startButton().performClick();
		waitFor(() -> camera() != null);

		assertTrue(((CheckBox) menu.findViewById(R.id.chb_foegroundmode)).isChecked());
		assertTrue(menuPrefs().getBoolean("Transparent_foregroundmode", false));
	}

	@Test
	public void notificationTapStopsTheCamera() throws Exception {
		startForeground();
		Camera camera = camera();

		// The notification's content intent is followed as a tap. LoadingActivity forwards it, and
		// the running menu receives it through newIntent and stops the camera.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, tap).setup().get();
		assertTrue(loading.isFinishing());
		controller.newIntent(shadowOf(loading).getNextStartedActivity());
		waitFor(() -> shadowOf(camera).isReleased());

		assertEquals("Start", startButton().getText().toString());
	}

	@Test
	public void rateDialogAfterFiveMinutesOpensTheStorePageOrGoesOn() throws Exception {
		startService();
		// Six minutes since the last prompt is past the five-minute wait, so Start shows the
		// dialog instead of starting.
		menuPrefs().edit().putLong("RATED_LAST_TIME", System.currentTimeMillis() - 6 * 60 * 1000).commit();
		openMenu(true);

		startButton().performClick();
		assertEquals(menu.getString(R.string.rate_msg, "Google Play"),
				((TextView) dialog().findViewById(R.id.msg_text)).getText().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(menuPrefs().getBoolean("RATED", false));
		// The positive button marks RATED and opens the app's own store page, and the camera stays
		// off.
		assertEquals("market://details?id=com.caltaro.transparentphone", nextStarted().getDataString());
		assertNull(camera());

		// Rating time 0 with RATED false brings the dialog back, and its negative button lets the
		// start go on.
		menuPrefs().edit().putBoolean("RATED", false).putLong("RATED_LAST_TIME", 0).commit();
		startButton().performClick();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> camera() != null);
	}

	@Test
	public void rateDialogWaitsOnFirstCallWhenRatedAndWhenRunning() throws Exception {
		startForeground();
		// The first start stores 0 as the rating time and shows no dialog.
		assertEquals(0, menuPrefs().getLong("RATED_LAST_TIME", -1));

		startButton().performClick();
		waitFor(() -> camera() == null);
		// Stopping never asks, and with RATED true starting does not ask either.
		menuPrefs().edit().putBoolean("RATED", true).commit();
		startButton().performClick();
		waitFor(() -> camera() != null);

		// One minute ago is inside the five-minute wait, so the next start shows no dialog.
		menuPrefs().edit().putLong("RATED_LAST_TIME", System.currentTimeMillis() - 60 * 1000).putBoolean("RATED", false).commit();
		startButton().performClick();
		waitFor(() -> camera() == null);
		startButton().performClick();
		waitFor(() -> camera() != null);
		assertNull(dialog());
	}

	@Test
	public void infoInAGdprCountryResetsConsentAndRestarts() {
		openMenu(false);
		menu.onClick_Info(null);
		// Outside a GDPR country, the info dialog hides its negative button.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		app.getSharedPreferences("shared_gdpr_info_transparent", 0).edit()
				.putBoolean("shared_gdpr_info.isgdprcountry", true).putInt("shared_gdpr_info.consentAnswer", 0).commit();
		menu.onClick_Info(null);
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);

		assertEquals(-1, GDPRCheckActivity.getSavedConsent(app));
		assertEquals(GDPRCheckActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void promoIconsSkipInstalledAppsAndOpenTheirStorePage() {
		// Installed apps are passed over, and the ninth icon is still filled.
		install(PromoRotator.getPackageForId(210));
		install(PromoRotator.getFallbackPackageForId(409));
		openMenu(false);

		menu.findViewById(R.id.iv_othergames1).performClick();
		assertEquals("market://details?id=com.caltaro.nightvisioncamera", nextStarted().getDataString());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_othergames9).getVisibility());
	}

	@Test
	public void promoStartRotatesAfterTwoMinutesAndWraps() {
		openMenu(false);
		SharedPreferences promo = app.getSharedPreferences("thermalcamera.shared.name", 0);
		// Rotation time 0 is over two minutes old, so index 5 moves on to 13. An immediate second
		// call keeps 13, and index 17 wraps to START.
		promo.edit().putInt("thermalcamera.othergamesrotationindex", 5).putLong("thermalcamera.othergamesrotationtime", 0).commit();
		PromoRotator.showPromos(menu);
		assertEquals(13, PromoRotator.getRotationIndex(menu));
		menu.findViewById(R.id.iv_othergames1).performClick();
		assertEquals("market://details?id=com.caltaro.santavoice", nextStarted().getDataString());

		PromoRotator.showPromos(menu);
		assertEquals(13, PromoRotator.getRotationIndex(menu));
		promo.edit().putInt("thermalcamera.othergamesrotationindex", 17).putLong("thermalcamera.othergamesrotationtime", 0).commit();
		PromoRotator.showPromos(menu);
		assertEquals(PromoRotator.START, PromoRotator.getRotationIndex(menu));
	}

	/** Runs the main looper's tasks one at a time, as an idle pass could end the shake at once. */
	@Test
	public void aPromoIconShakesEveryFiveSeconds() throws Exception {
		openMenu(false);
		boolean shaken = false;
		// Up to 1000 tries. Sleeping 10 ms while idle lets the delayed shake tasks come due.
		for (int tries = 0; tries < 1000 && !shaken; tries++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			// Any of the nine promo icons with an animation set counts as shaken.
			for (int i = 1; i <= 9; i++) {
				shaken |= menu.findViewById(app.getResources().getIdentifier("iv_othergames" + i, "id", app.getPackageName()))
						.getAnimation() != null;
			}
		}
		assertTrue(shaken);
	}

	@Test
	public void facebookPageOpensInTheAppOrTheBrowser() {
		openMenu(false);
		menu.onClick_Facebook(null);
		assertEquals(menu.getString(R.string.facebook_www), nextStarted().getDataString());

		install("com.facebook.katana");
		menu.onClick_Facebook(null);
		assertEquals("fb://page/" + menu.getString(R.string.facebook_pageID), nextStarted().getDataString());
	}

	@Test
	public void foregroundCheckBoxSavesTheModeAndSwapsTheRows() {
		openMenu(false);
		assertEquals(View.GONE, menu.findViewById(R.id.foreground_settings).getVisibility());

		// Ticking the box saves foreground mode, shows its settings row and hides the third promo
		// row.
		menu.findViewById(R.id.chb_foegroundmode).performClick();

		assertTrue(menuPrefs().getBoolean("Transparent_foregroundmode", false));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.foreground_settings).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.othergames_third_row).getVisibility());
	}
}
