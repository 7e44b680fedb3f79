package com.google.android.gms.internal.play_billing;

/** Stand-in: builder of {@link ErrorLogEvent} (see there). */
public final class ErrorLogEventBuilder {
    private int responseCode;

    public ErrorLogEventBuilder setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public ErrorLogEvent build() {
        return new ErrorLogEvent(responseCode);
    }
}
