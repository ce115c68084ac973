/*
 * Stand-in for the MoPub ad SDK's consent manager (see MoPub). It knows no country, so
 * gdprApplies answers null (unknown) and the app's own guess stands; it keeps the last consent
 * answer it was given.
 */
package com.mopub.common.privacy;

public class PersonalInfoManager {

    private boolean consentGiven;

    public Boolean gdprApplies() {
        return null;
    }

    public void grantConsent() {
        consentGiven = true;
    }

    public void revokeConsent() {
        consentGiven = false;
    }
}
