package com.google.android.gms.internal.play_billing;

/**
 * Stand-in for the billing library's internal log message that carries a billing result (its
 * response code and debug message) and the event category; the library does not make it public.
 * Own code, written from billing/BillingLogger.
 */
public final class ResultDetails {
    private final int responseCode;
    private final String debugMessage;
    private final int category;

    ResultDetails(int responseCode, String debugMessage, int category) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.category = category;
    }

    public static ResultDetailsBuilder newBuilder() {
        return new ResultDetailsBuilder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public int getCategory() {
        return category;
    }
}
