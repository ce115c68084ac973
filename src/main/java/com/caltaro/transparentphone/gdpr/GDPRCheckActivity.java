/*
 * Decides at launch whether consent must be asked, then hands over to LoadingActivity. onCreate
 * guesses from the phone's country code against a fixed list, saves that guess and starts the
 * MoPub SDK. When init finishes, MoPub's own gdprApplies answer replaces the guess if it has one,
 * and a five-second timer falls back to the guess if init is slow. In a GDPR country, a saved
 * consent of -1 or 2 brings up the dialog, whose answer is saved and passed to MoPub; otherwise
 * consent 2 is saved and the app continues. The answer and the country flag live in one
 * SharedPreferences file that the static helpers also read.
 */
package com.caltaro.transparentphone.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.caltaro.transparentphone.LoadingActivity;
import com.caltaro.transparentphone.Logger;
import com.caltaro.transparentphone.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRCheckActivity extends Activity implements ConsentListener {
    /**
     * Lowercase two-letter codes that isEuCountry matches exactly. A phone reporting "FR" is
     * lowered to "fr" and matches.
     */
    private static final String[] EU_COUNTRY_CODES = new String[]{"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb"};
    /**
     * Static, so it holds the last dialog built by any caller of showConsentDialog.
     */
    private static ConsentDialog consentDialog;
    /**
     * Local guess from onCreate, replaced by MoPub's answer when one arrives, and read by
     * whichever path decides.
     */
    boolean isGdprCountry;
    Timer loadingTimer;
    TextView loadingText;
    /**
     * Non-null only while a timeout is pending. The callback and onDestroy clear it, and the
     * timeout task then returns early.
     */
    Timer mopubTimer;
    /**
     * Set under the activity's lock by the timeout task. Once it is true, checkGdprFromMopub does
     * nothing.
     */
    boolean mopubTimedOut;
    String[] loadingTexts;

    /**
     * Runs on the Timer thread five seconds after MoPub init starts. It sets mopubTimedOut so that
     * a late MoPub callback does nothing, then decides from the local guess. It does nothing once
     * the callback has cleared mopubTimer.
     */
    class MopubTimeoutTask extends TimerTask {
        public void run() {
            Logger.log("Initializing mopub timeout... We are not checking gdpr country from mopub.");
            synchronized (GDPRCheckActivity.this) {
                if (mopubTimer == null) {
                    return;
                }
                mopubTimedOut = true;
            }
            // Runs outside the lock on the Timer thread. showConsentDialog moves the dialog build
            // onto the UI thread.
            if (isGdprCountry){
                handleGdprCountry();
            } else {
                handleNonGdprCountry();
            }
        }
    }

    /**
     * Cycles the loading caption every half second on the UI thread. With three texts it shows 0,
     * 1, 2, 0 and so on.
     */
    class LoadingTextTask extends TimerTask {
        /**
         * Starts at -1 so the first increment shows the first text.
         */
        private int currentIndex = -1;

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    currentIndex++;
                    if (currentIndex > loadingTexts.length - 1){
                        currentIndex = 0;
                    }
                    loadingText.setText(loadingTexts[currentIndex]);
                }
            });
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprcheck);
        this.loadingTexts = getResources().getStringArray(R.array.loading_txt);
        this.loadingText = findViewById(R.id.txt_loading_gdpr);
        // The guess is saved before MoPub starts, so isSavedGdprCountry has a value even before
        // either path decides.
        this.isGdprCountry = isEuCountry();
        saveIsGdprCountry(this, this.isGdprCountry);
        Logger.log("Are we are in GDPR country?=" + this.isGdprCountry);
        initMopub();
    }

    /**
     * Cancelling drops the pending timeout, and nulling the field makes both the timeout task and
     * checkGdprFromMopub skip their timer work.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.mopubTimer != null) {
            this.mopubTimer.cancel();
        }
        this.mopubTimer = null;
    }

    protected void onStart() {
        super.onStart();
        // A new Timer on every start, because onStop cancels the old one and a cancelled Timer
        // cannot schedule again.
        this.loadingTimer = new Timer();
        this.loadingTimer.schedule(new LoadingTextTask(), 500, 500);
    }

    protected void onStop() {
        if (this.loadingTimer != null) {
            this.loadingTimer.cancel();
        }
        super.onStop();
    }

    /**
     * Agree reports 0 and disagree reports 1, and ConsentDialog dismisses itself after the
     * listener returns. Showing is skipped while the activity is finishing.
     */
    private static void buildConsentDialog(final Activity activity, final ConsentListener listener) {
        consentDialog = new ConsentDialog(activity);
        consentDialog.setPositiveButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener() {
            public void onClick(View v) {
                listener.onConsentAnswered(0);
            }
        });
        consentDialog.setNegativeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener() {
            public void onClick(View v) {
                listener.onConsentAnswered(1);
            }
        });
        consentDialog.setMessages(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));
        Logger.log("GDPR dialog show...");
        if (!activity.isFinishing()) {
            consentDialog.show();
        }
    }

    /**
     * When the SDK is already up, the decision is made at once with no timeout. Otherwise init
     * starts with legitimate interest disallowed, and a 5000 ms timeout runs alongside the init
     * callback.
     */
    private void initMopub() {
        if (!MoPub.isSdkInitialized()) {
            Logger.log("Initializing mopub...");
            MoPub.initializeSdk(this, new SdkConfiguration.Builder(getString(R.string.mopub_interstitial_phone_id)).withLegitimateInterestAllowed(false).build(), new SdkInitializationListener() {
                public void onInitializationFinished() {
                    checkGdprFromMopub();
                }
            });
            this.mopubTimer = new Timer();
            this.mopubTimer.schedule(new MopubTimeoutTask(), 5000);
            return;
        }
        Logger.log("Mopub already initialized.");
        checkGdprFromMopub();
    }

    /**
     * Locks the same object as the timeout task's block. If the timeout has not fired, it cancels
     * the timeout, lets a non-null gdprApplies answer replace and re-save the guess, then decides.
     * When MoPub has no answer, the guess from onCreate stands.
     */
    private synchronized void checkGdprFromMopub() {
        if (!this.mopubTimedOut) {
            if (this.mopubTimer != null) {
                this.mopubTimer.cancel();
                this.mopubTimer = null;
            }
            PersonalInfoManager mgr = MoPub.getPersonalInformationManager();
            // gdprApplies gives a Boolean that is null while unknown, so it is checked before
            // unboxing.
            if (mgr.gdprApplies() != null) {
                boolean mopubGdpr = mgr.gdprApplies();
                Logger.log("Are we are in GDPR country by Mopub? " + mopubGdpr);
                this.isGdprCountry = mopubGdpr;
                saveIsGdprCountry(this, this.isGdprCountry);
            }
            if (this.isGdprCountry) {
                handleGdprCountry();
            } else {
                handleNonGdprCountry();
            }
        }
    }

    /**
     * Saved values are -1 for never answered, 0 for agreed, 1 for declined and 2 for a non-GDPR
     * country. Both -1 and 2 ask again, so a user moving into a GDPR country sees the dialog.
     */
    private void handleGdprCountry() {
        Logger.log("We are in GDPR country for sure! Cheecking consent=" + getSavedConsent(this));
        int savedConsent = getSavedConsent(this);
        if (savedConsent == -1 || savedConsent == 2) {
            showConsentDialog(this, this);
        } else {
            continueToApp();
        }
    }

    /**
     * Saves consent as 2, which a later GDPR check treats as unanswered, then continues without a
     * dialog.
     */
    private void handleNonGdprCountry() {
        saveConsent(this, 2);
        continueToApp();
    }

    /**
     * A null country code gives false. For example "de" gives true and "us" gives false.
     */
    private boolean isEuCountry() {
        boolean toReturn = false;
        String userCountryCode = getUserCountryCode(this);
        if (userCountryCode != null) {
            for (int i = 0; i < EU_COUNTRY_CODES.length; i++) {
                if (userCountryCode.compareTo(EU_COUNTRY_CODES[i]) == 0) {
                    toReturn = true;
                    break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Saves the answer before telling MoPub, and any value other than 0 revokes consent. With no
     * manager, only the saved answer records the choice, and the app continues either way.
     */
    @Override
    public void onConsentAnswered(int which) {
        saveConsent(this, which);
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager != null) {
            if (which == 0) {
                manager.grantConsent();
            } else {
                manager.revokeConsent();
            }
        }
        continueToApp();
    }

    private void continueToApp() {
        Logger.log("continuing to app...");
        Intent intent = new Intent(this, LoadingActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task first, so this activity is gone and
        // Back cannot return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * commit writes synchronously, so the flag is stored before the method returns.
     */
    private void saveIsGdprCountry(Context context, boolean isGdprCountry) {
        SharedPreferences.Editor e = context.getSharedPreferences("shared_gdpr_info_transparent", 0).edit();
        e.putBoolean("shared_gdpr_info.isgdprcountry", isGdprCountry);
        e.commit();
    }

    /**
     * Callable from any thread. Off the main thread the build is posted to the UI thread, so it
     * may still be pending when the log line below runs.
     */
    public static void showConsentDialog(final Activity activity, final ConsentListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            buildConsentDialog(activity, listener);
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    buildConsentDialog(activity, listener);
                }
            });
        }
        Logger.log("Building GDPR dialog...");
    }

    /**
     * Returns -1 when no answer has been saved.
     */
    public static int getSavedConsent(Context context) {
        int answer = context.getSharedPreferences("shared_gdpr_info_transparent", 0).getInt("shared_gdpr_info.consentAnswer", -1);
        Logger.log("Getting from memory consent answer=" + ConsentAnswer.describe(answer));
        return answer;
    }

    /**
     * Putting -1 back makes the next handleGdprCountry show the dialog again. The saved answer
     * time is left as it is.
     */
    public static void resetConsent(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences("shared_gdpr_info_transparent", 0).edit();
        e.putInt("shared_gdpr_info.consentAnswer", -1);
        e.commit();
    }

    /**
     * Returns false when no flag has been saved yet.
     */
    public static boolean isSavedGdprCountry(Context context) {
        return context.getSharedPreferences("shared_gdpr_info_transparent", 0).getBoolean("shared_gdpr_info.isgdprcountry", false);
    }

    /**
     * Also stores the answer time in milliseconds since the epoch under its own key.
     */
    private void saveConsent(Context context, int answer) {
        SharedPreferences.Editor e = context.getSharedPreferences("shared_gdpr_info_transparent", 0).edit();
        e.putInt("shared_gdpr_info.consentAnswer", answer);
        e.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
        Logger.log("Saving in memory consent answer=" + ConsentAnswer.describe(answer));
        e.commit();
    }

    /**
     * Returns a lowercase two-letter code, or null when none is available or anything throws. Uses
     * the network country, or the SIM country on a CDMA phone.
     */
    public static String getUserCountryCode(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // The SIM country is read first but used only on CDMA phones. A non-CDMA phone without
            // a two-letter network code gives null without trying the SIM.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    Logger.log("User country by networkCountry=" + networkCountry.toLowerCase(Locale.US));
                    country = networkCountry.toLowerCase(Locale.US);
                }
            } else if (simCountry != null && simCountry.length() == 2) {
                Logger.log("User country by simCountry=" + simCountry.toLowerCase(Locale.US));
                country = simCountry.toLowerCase(Locale.US);
            }
            return country;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Empty, so Back cannot leave the screen while the check runs.
     */
    public void onBackPressed() {
    }
}
