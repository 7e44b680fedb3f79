package billing;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.BillingLog;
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
            int eventCategory, int eventType, BillingResult result) {
        try {
            ClientLogEventBuilder builder = ClientLogEvent.newBuilder();
            ResultDetailsBuilder detailsBuilder = ResultDetails.newBuilder();

            detailsBuilder.setResponseCode(result.getResponseCode());
            detailsBuilder.setDebugMessage(result.getDebugMessage());
            detailsBuilder.setCategory(eventCategory);

            builder.setDetails(detailsBuilder);
            builder.setEventType(eventType);
            return builder.build();
        } catch (Exception e) {
            BillingLog.logError("BillingLogger", "Unable to create logging payload", e);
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
            return builder.build();
        } catch (Exception e) {
            BillingLog.logError("BillingLogger", "Unable to create logging payload", e);
            return null;
        }
    }
}
