package com.google.android.gms.internal.play_billing;

/** Stand-in: builder of {@link ClientLogEvent} (see there). */
public final class ClientLogEventBuilder {
    private ResultDetails details;
    private int eventType;

    public ClientLogEventBuilder setDetails(ResultDetailsBuilder details) {
        this.details = details.build();
        return this;
    }

    public ClientLogEventBuilder setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public ClientLogEvent build() {
        return new ClientLogEvent(details, eventType);
    }
}
