/*
 * Builds and starts view intents for store pages and a Facebook page, choosing an installed app
 * where one exists and a web address otherwise. A package counts as installed when the package
 * manager returns its info, and as absent when that lookup throws NameNotFoundException.
 */
package com.caltaro.transparentphone.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens store pages of apps and the Facebook page.
 */
public class StoreLauncher {

    /**
     * Created on the first getInstance call and shared by all later ones.
     */
    private static StoreLauncher instance;

    public static StoreLauncher getInstance(Context context) {
        if (instance == null) {
            instance = new StoreLauncher();
        }
        return instance;
    }

    /**
     * Opens the store page of the fallback package when only that one is installed, else of the
     * package; on the web when no store app handles it.
     */
    public void openStore(Activity activity, String packageName, String fallbackPackageName) {
        // With neither package installed, this test is false and the original package is kept. The
        // fallback is used only when the original is missing and the fallback is present.
        if (!isInstalled(packageName, activity) && isInstalled(fallbackPackageName, activity)) {
            packageName = fallbackPackageName;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The page in the Facebook app when it is installed, else the url.
     */
    public static Intent getFacebookIntent(PackageManager packageManager, String url, String pageId) {
        try {
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }
}
