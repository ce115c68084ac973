/*
 * Stand-in for the MoPub ad SDK's configuration (see MoPub). The stand-in reads no setting, so it
 * keeps none.
 */
package com.mopub.common;

public class SdkConfiguration {

    public static class Builder {

        /**
         * Ignores the ad unit id, which MoPub's builder keeps.
         */
        public Builder(String adUnitId) {
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
