/*
 * Receives the consent answer: 0 when the user agrees, 1 when the user declines.
 */
package com.caltaro.transparentphone.gdpr;

public interface ConsentListener {
    void onConsentAnswered(int which);
}
