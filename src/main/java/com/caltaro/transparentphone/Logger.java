package com.caltaro.transparentphone;

/**
 * Every Logger.log call lands here, so messages cost only their string building.
 */
public class Logger {
    // No-op: log output is discarded
    public static void log(String log) {
    }
}
