package com.lorsavia.android.FinancialPlanning.util;

/**
 * Plain stand-in for the analytics service, which is not rebuilt here: each call logs its event.
 */
public class Metrics {

    private static final String TAG = "Metrics";

    public static void trackLogin(boolean success) {
        Logger.info(TAG, "login " + success);
    }

    public static void trackSubscribeAfterLoginFailure() {
        Logger.info(TAG, "subscribe after login failure");
    }

    public static void trackPurchaseScreen() {
        Logger.info(TAG, "purchase screen");
    }

    public static void trackAccountScreen() {
        Logger.info(TAG, "account screen");
    }
}
