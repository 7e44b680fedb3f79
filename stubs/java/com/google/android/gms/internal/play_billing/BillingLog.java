package com.google.android.gms.internal.play_billing;

import android.util.Log;

/**
 * Stand-in for the billing library's internal log helper, which the library does not make public.
 * Own code, written from its callers in billing/: logs to logcat.
 */
public final class BillingLog {
    private BillingLog() {}

    public static void logWarn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
