/*
 * Turns a stored consent answer into log text: -1, 0, 1 and 2 have fixed names, and any other
 * value is logged as "unknown" followed by the number.
 */
package com.caltaro.transparentphone.gdpr;

/**
 * Names of the stored consent answers, for the log.
 */
public class ConsentAnswer {

    public static String describe(int answer) {
        switch (answer) {
            case -1:
                return "none saved";
            case 0:
                return "agreed";
            case 1:
                return "disagreed";
            case 2:
                return "GDPR does not apply";
            default:
                return "unknown " + answer;
        }
    }
}
