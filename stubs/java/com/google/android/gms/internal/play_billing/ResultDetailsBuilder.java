package com.google.android.gms.internal.play_billing;

/** Stand-in: builder of {@link ResultDetails} (see there). */
public final class ResultDetailsBuilder {
    private int responseCode;
    private String debugMessage = "";
    private int category;

    public ResultDetailsBuilder setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public ResultDetailsBuilder setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
        return this;
    }

    public ResultDetailsBuilder setCategory(int category) {
        this.category = category;
        return this;
    }

    public ResultDetails build() {
        return new ResultDetails(responseCode, debugMessage, category);
    }
}
