/*
 * Stand-in for the MoPub ad SDK's initialization callback (see MoPub).
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
