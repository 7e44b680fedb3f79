package billing;

import com.google.android.gms.internal.play_billing.ClientLogEventBuilder;
import com.google.android.gms.internal.play_billing.ClientLogEvent;
import com.google.android.gms.internal.play_billing.ErrorLogEventBuilder;
import com.google.android.gms.internal.play_billing.ErrorLogEvent;
import com.google.android.gms.internal.play_billing.ResultDetailsBuilder;
import com.google.android.gms.internal.play_billing.ResultDetails;

/** Builds logging payloads from billing results. */
public final class BillingLogger {

    /**
     * Puts the result's code and message and the category into an inner event, and the type on
     * the outer payload. Returns null instead of throwing if building fails, so callers must
     * null-check.
     */
    public static ClientLogEvent createClientLogEvent(
            int eventCategory, int eventType, com.android.billingclient.api.BillingResult result) {
        try {
            ClientLogEventBuilder builder = ClientLogEvent.newBuilder();
            ResultDetailsBuilder eventBuilder = ResultDetails.newBuilder();

            eventBuilder.setResponseCode(result.getResponseCode());
            eventBuilder.setDebugMessage(result.getDebugMessage());
            eventBuilder.setCategory(eventCategory);

            builder.setDetails(eventBuilder);
            builder.setEventType(eventType);
            return (ClientLogEvent) builder.build();
        } catch (Exception e) {
            com.google.android.gms.internal.play_billing.BillingLog.logError("BillingLogger", "Unable to create logging payload", e);
            return null;
        }
    }

    /**
     * The payload carries only the response code. Like the method above, returns null on any build
     * failure.
     */
    public static ErrorLogEvent createErrorLogEvent(int responseCode) {
        try {
            ErrorLogEventBuilder builder = ErrorLogEvent.newBuilder();
            builder.setResponseCode(responseCode);
            return (ErrorLogEvent) builder.build();
        } catch (Exception e) {
            com.google.android.gms.internal.play_billing.BillingLog.logError("BillingLogger", "Unable to create logging payload", e);
            return null;
        }
    }
}
