/*
 * Holds a fixed store name that getStoreName returns.
 */
package com.caltaro.transparentphone;

public class StoreName {
    public static final String getStoreName() {
        return "Google Play";
    }
}
