/*
 * Stand-in for the MoPub ad SDK, which no registry serves. It shows no ads and asks no server:
 * initializeSdk only marks the SDK initialized and reports back on the main looper.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {

    private static boolean sdkInitialized;
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * The listener is called later from the main looper, never before this returns.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
            final SdkInitializationListener listener) {
        // Set at once here, unlike MoPub, which reports itself initialized only after its
        // asynchronous setup finishes.
        sdkInitialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
