package com.google.android.gms.internal.play_billing;

/**
 * Stand-in for the billing library's internal client log event (a {@link ResultDetails} and the
 * event type); the library does not make it public. Own code, written from billing/BillingLogger.
 */
public final class ClientLogEvent {
    private final ResultDetails details;
    private final int eventType;

    ClientLogEvent(ResultDetails details, int eventType) {
        this.details = details;
        this.eventType = eventType;
    }

    public static ClientLogEventBuilder newBuilder() {
        return new ClientLogEventBuilder();
    }

    public ResultDetails getDetails() {
        return details;
    }

    public int getEventType() {
        return eventType;
    }
}
