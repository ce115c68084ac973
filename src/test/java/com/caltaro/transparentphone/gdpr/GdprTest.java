/*
 * Robolectric tests for the GDPR check screen, driven through a faked telephony country and the
 * stub ad SDK. Each test sets the countries, starts the activity, runs the main looper, and checks
 * the saved answer, what the SDK was told and which activity came next. The helpers consume shared
 * state: started intents are popped and the latest dialog is cleared, so each check sees only what
 * happened since the previous one.
 */
package com.caltaro.transparentphone.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.TextView;

import com.caltaro.transparentphone.LoadingActivity;
import com.caltaro.transparentphone.R;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

	private static void idle() {
		// Runs tasks already queued on the main looper, such as the stub SDK's posted callback,
		// which would otherwise keep waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GDPRCheckActivity start() {
		GDPRCheckActivity activity = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Pops the next started intent, so each call sees a different start. It throws if nothing was
	 * started, which turns a missing start into a test failure.
	 */
	private static boolean wentOn(GDPRCheckActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
				.equals(LoadingActivity.class.getName());
	}

	private static ConsentDialog answer(int button) {
		ConsentDialog dialog = (ConsentDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		ShadowDialog.reset();
		return dialog;
	}

	/** What the ad SDK was told. */
	private static boolean consentGiven() {
		return ReflectionHelpers.getField(MoPub.getPersonalInformationManager(), "consentGiven");
	}

	@Test
	public void euCountryAsksUntilAnswered() {
		phone.setNetworkCountryIso("DE");
		GDPRCheckActivity activity = start();
		ConsentDialog dialog = (ConsentDialog) ShadowDialog.getLatestDialog();
		assertEquals(Html.fromHtml(app.getString(R.string.gdpr_consent_msg)).toString(),
				((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		assertEquals(app.getString(R.string.gdpr_consent_decline_msg),
				((TextView) dialog.findViewById(R.id.dialog_msg_bottom)).getText().toString());

		// Declining closes the dialog, saves 1, revokes consent in the SDK and still moves on to
		// LoadingActivity.
		assertFalse(answer(R.id.dialog_btn_cancel).isShowing());
		assertEquals(1, GDPRCheckActivity.getSavedConsent(app));
		assertFalse(consentGiven());
		assertTrue(wentOn(activity));
		assertTrue(GDPRCheckActivity.isSavedGdprCountry(app));

		assertTrue(wentOn(start()));
		assertNull(ShadowDialog.getLatestDialog());

		// Storing 2 over the saved answer makes the next start ask again, since answer below needs
		// a dialog to click.
		app.getSharedPreferences("shared_gdpr_info_transparent", 0).edit().putInt("shared_gdpr_info.consentAnswer", 2).commit();
		activity = start();
		answer(R.id.dialog_btn_ok);
		assertEquals(0, GDPRCheckActivity.getSavedConsent(app));
		assertTrue(consentGiven());
		assertTrue(wentOn(activity));
	}

	@Test
	public void simCountryCountsOnCdmaPhones() {
		phone.setNetworkCountryIso("us");
		phone.setSimCountryIso("fr");
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		start();
		assertTrue(GDPRCheckActivity.isSavedGdprCountry(app));

		// On a GSM phone the network country, us, counts instead, so no dialog appears and 2 is
		// saved.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertTrue(wentOn(start()));
		assertFalse(GDPRCheckActivity.isSavedGdprCountry(app));
		assertEquals(2, GDPRCheckActivity.getSavedConsent(app));
	}

	@Test
	public void timeoutDecidesAndALateSdkAnswerIsIgnored() throws Exception {
		ReflectionHelpers.setStaticField(MoPub.class, "sdkInitialized", false);
		// Created only, so the SDK's answer stays queued on the main looper past the timeout.
		GDPRCheckActivity activity = Robolectric.buildActivity(GDPRCheckActivity.class).create().get();
		Thread.sleep(5500);

		// It is already true after the sleep alone, before any idle, so the timeout does not wait
		// on the main looper.
		assertTrue(activity.mopubTimedOut);
		idle();
		assertTrue(wentOn(activity));
		// Idling also delivered the queued SDK answer, and that answer must not start a second
		// activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void loadingTextsCycleEveryHalfSecond() throws Exception {
		TextView text = start().findViewById(R.id.txt_loading_gdpr);
		List<String> texts = Arrays.asList(app.getResources().getStringArray(R.array.loading_txt));
		List<String> shown = new ArrayList<>();
		// Polls up to 400 times, about 10 ms apart, and keeps a text only when it differs from the
		// last one kept, until six are seen.
		for (int i = 0; i < 400 && shown.size() < 6; i++) {
			Thread.sleep(10);
			idle();
			String now = text.getText().toString();
			if (!now.isEmpty() && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1)))) {
				shown.add(now);
			}
		}
		assertEquals(6, shown.size());
		for (int i = 1; i < shown.size(); i++) {
			// Each text must follow the previous one in the array, wrapping around: with three
			// texts, index 2 is followed by index 0.
			assertEquals(texts.get((texts.indexOf(shown.get(i - 1)) + 1) % texts.size()), shown.get(i));
		}
	}
}
