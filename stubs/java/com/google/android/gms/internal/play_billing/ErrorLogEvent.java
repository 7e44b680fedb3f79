package com.google.android.gms.internal.play_billing;

/**
 * Stand-in for the billing library's internal error log event (a response code); the library does
 * not make it public. Own code, written from billing/BillingLogger.
 */
public final class ErrorLogEvent {
    private final int responseCode;

    ErrorLogEvent(int responseCode) {
        this.responseCode = responseCode;
    }

    public static ErrorLogEventBuilder newBuilder() {
        return new ErrorLogEventBuilder();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
