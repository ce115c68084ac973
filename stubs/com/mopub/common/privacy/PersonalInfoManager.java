/*
 * Stand-in for the MoPub ad SDK's consent manager (see MoPub). It knows no country, so
 * gdprApplies answers null (unknown) and the app's own guess stands; it holds no consent to revoke.
 */
package com.mopub.common.privacy;

public class PersonalInfoManager {

    public Boolean gdprApplies() {
        return null;
    }

    public void revokeConsent() {
    }
}
