/*
 * Holds one promoted app's numeric id, whether it is installed and its view. getIconResId finds
 * drawable "apps_" plus the id, e.g. apps_404, or 0 if that drawable is missing.
 */
package com.caltaro.transparentphone.promo;

import android.content.Context;

public class PromoApp {
    int index;
    boolean installed;
    int viewId;

    public PromoApp(int index) {
        this.index = index;
    }

    public int getIconResId(Context context) {
        return context.getResources().getIdentifier("apps_" + this.index, "drawable", context.getPackageName());
    }
}
