/*
 * Fills a fixed set of image views with icons of promoted apps that are not installed, and opens a
 * store page when one is tapped. init must run first, because it stores the view ids and the store
 * launcher in static fields. Each showPromos call refreshes the installed flag of every entry in
 * apps, then walks apps in a circle from a saved rotation index and gives each missing app the
 * next view. The index and the time it last moved are kept in SharedPreferences, and the index
 * moves forward once more than two minutes have passed.
 */
package com.caltaro.transparentphone.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.caltaro.transparentphone.util.StoreLauncher;

import java.util.ArrayList;

public class PromoRotator {
    /**
     * Array order is the rotation order. These objects are shared, and showPromos overwrites their
     * installed and viewId fields on each call.
     */
    public static final PromoApp[] apps = new PromoApp[]{new PromoApp(210), new PromoApp(409), new PromoApp(404), new PromoApp(408), new PromoApp(1), new PromoApp(401), new PromoApp(403), new PromoApp(201), new PromoApp(412), new PromoApp(405), new PromoApp(407), new PromoApp(411), new PromoApp(413), new PromoApp(416), new PromoApp(410), new PromoApp(415), new PromoApp(414), new PromoApp(418), new PromoApp(417)};
    /**
     * Default and reset value of the rotation index.
     */
    public static final int START = 0;
    /**
     * Rebuilt on each showPromos call with the apps that got a view, in view order.
     */
    static ArrayList<PromoApp> shownApps;
    static int[] imageViewIds;
    static StoreLauncher promoLauncher;

    public static void init(Context context, int[] imageViews) {
        imageViewIds = imageViews;
        promoLauncher = StoreLauncher.getInstance(context);
    }

    /**
     * Returns START when no index has been saved.
     */
    public static final int getRotationIndex(Context context) {
        return context.getSharedPreferences("thermalcamera.shared.name", 0).getInt("thermalcamera.othergamesrotationindex", START);
    }

    /**
     * Long.MIN_VALUE means no time was saved yet, and showPromos checks for it.
     */
    public static final long getRotationTime(Context context) {
        return context.getSharedPreferences("thermalcamera.shared.name", 0).getLong("thermalcamera.othergamesrotationtime", Long.MIN_VALUE);
    }

    public static final void saveRotationIndex(Context context, int index) {
        SharedPreferences.Editor e = context.getSharedPreferences("thermalcamera.shared.name", 0).edit();
        e.putInt("thermalcamera.othergamesrotationindex", index);
        e.commit();
    }

    public static final void saveRotationTime(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences("thermalcamera.shared.name", 0).edit();
        e.putLong("thermalcamera.othergamesrotationtime", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Checks the main package and then the fallback package, so either one counts as installed.
     * showPromos relies on the flags set here.
     */
    private static int countMissingApps(Context context) {
        int count = 0;
        int i = 0;
        while (i < apps.length) {
            apps[i].installed = StoreLauncher.isInstalled(getPackageForId(apps[i].index), context);
            if (!apps[i].installed) {
                apps[i].installed = StoreLauncher.isInstalled(getFallbackPackageForId(apps[i].index), context);
            }
            if (!apps[i].installed) {
                count++;
            }
            i++;
        }
        return count;
    }

    public static void showPromos(final Activity activity) {
        long rotationTime = getRotationTime(activity);
        // On the first call, saves now as the start time, so no rotation happens on that call.
        if (rotationTime == Long.MIN_VALUE) {
            rotationTime = System.currentTimeMillis();
            saveRotationTime(activity);
        }
        int index = getRotationIndex(activity);
        // Advance the rotation once more than two minutes have passed
        if (System.currentTimeMillis() - rotationTime > 120000) {
            // Moves by one less than the view count, so the last app of one round leads the next.
            // With 4 views the index goes 0, 3, 6 and so on. From 18 with 19 apps, 21 exceeds 18
            // and resets to START rather than wrapping to 2.
            index += imageViewIds.length - 1;
            if (index > apps.length - 1) {
                index = START;
            }
            saveRotationIndex(activity, index);
            saveRotationTime(activity);
        }
        countMissingApps(activity);
        shownApps = new ArrayList<>();
        int i = 0;
        // Hides every view first, so slots left over when fewer apps are missing stay hidden.
        while (i < imageViewIds.length) {
            activity.findViewById(imageViewIds[i]).setVisibility(View.INVISIBLE);
            i++;
        }
        i = 0;
        int v = 0;
        int j = index;
        // Takes at most apps.length steps so each app is looked at once, and stops early when
        // every view is filled. Starting at 17 with 19 apps, j runs 17, 18, then wraps to 0, 1 and
        // so on.
        while (i < apps.length && v < imageViewIds.length) {
            if (j > apps.length - 1) {
                j = START;
            }
            final PromoApp app = apps[j];
            if (!app.installed) {
                ImageView img = activity.findViewById(imageViewIds[v]);
                if (img != null) {
                    shownApps.add(app);
                    img.setImageResource(app.getIconResId(activity));
                    img.setVisibility(View.VISIBLE);
                    img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The click uses the app captured for this view.
                            promoLauncher.openStore(activity, getPackageForId(app.index), getFallbackPackageForId(app.index));
                        }
                    });
                    app.viewId = imageViewIds[v];
                }
                // v moves on even when the view is not found, so that slot is skipped rather than
                // reused.
                v++;
            }
            j++;
            i++;
        }
    }

    /**
     * Unknown ids return the string "null", not a null reference.
     */
    public static final String getPackageForId(int appId) {
        switch (appId) {
            case 1:
                return "com.just4fun.snakeonscreen";
            case 201:
                return "com.just4funmobile.catwalksinphone";
            case 210:
                return "com.just4funmobile.donthugme";
            case 401:
                return "com.caltaro.whistlephonefinder";
            case 404:
                return "com.caltaro.nightvisioncamera";
            case 403:
                return "com.caltaro.thermalcamera";
            case 402:
                return "com.caltaro.transparentphone";
            case 406:
                return "com.caltaro.claphandsphonefinder";
            case 412:
                return "com.caltaro.cartooncamera";
            case 405:
                return "com.caltaro.antimosquitoprank";
            case 408:
                return "com.caltaro.metaldetectorhd";
            case 409:
                return "com.caltaro.fakecall";
            case 407:
                return "com.caltaro.thermometer";
            case 411:
                return "com.caltaro.fireworks2015";
            case 413:
                return "com.caltaro.flashlight";
            case 410:
                return "com.caltaro.soundmeterhd";
            case 414:
                return "com.caltaro.dogwhistle";
            case 415:
                return "com.caltaro.voice";
            case 416:
                return "com.caltaro.santavoice";
            case 417:
                return "com.caltaro.dogvision";
            case 418:
                return "com.caltaro.hacktheworld";
            case 419:
                return "com.caltaro.fakegpslocationpro";
            default:
                return "null";
        }
    }

    /**
     * Second package name tried for the same id, used by countMissingApps and the store click.
     * Unknown ids also give the string "null".
     */
    public static final String getFallbackPackageForId(int appId) {
        switch (appId) {
            case 1:
                return "com.just4fun.snakeonscreen";
            case 201:
                return "com.just4funmobile.catwalksinphone";
            case 210:
                return "com.just4funmobile.donthugme";
            case 401:
                return "com.sam.whistlephonefinder";
            case 404:
                return "com.sam.nightvisioncamera";
            case 403:
                return "com.sam.thermalcamera";
            case 402:
                return "com.sam.transparentphone";
            case 406:
                return "com.caltaro.claphandsphonefinder";
            case 412:
                return "com.sam.cartooncamera";
            case 405:
                return "com.sam.antimosquito";
            case 408:
                return "com.samsung.metaldetectorhd";
            case 409:
                return "com.caltaro.fakecall";
            case 407:
                return "com.samsung.thermometer";
            case 411:
                return "com.sam.fireworks2015";
            case 413:
                return "com.sam.flashlight";
            case 410:
                return "com.sam.soundmeterhd";
            case 414:
                return "com.samsung.dogwhistle";
            case 415:
                return "com.sam.voice";
            case 416:
                return "com.sam.santavoice";
            case 417:
                return "com.sam.dogvision";
            case 418:
                return "com.sam.hacktheworld";
            case 419:
                return "com.caltaro.fakegpslocationpro";
            default:
                return "null";
        }
    }
}
