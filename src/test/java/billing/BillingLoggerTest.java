/*
 * Checks how BillingLogger builds log events: a client event copies the BillingResult's response
 * code and debug message and takes the given category and event type, while an error event carries
 * only a response code.
 */
package billing;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.ClientLogEvent;
import org.junit.Test;

public class BillingLoggerTest {
    @Test
    public void clientEventCarriesResultCategoryAndTypeAndErrorEventCarriesCode() {
        BillingResult result =
                BillingResult.newBuilder().setResponseCode(7).setDebugMessage("owned").build();
        // The 2 lands in the details' category and the 3 in the event type, as the assertions
        // below show.
        ClientLogEvent event = BillingLogger.createClientLogEvent(2, 3, result);
        assertEquals(7, event.getDetails().getResponseCode());
        assertEquals("owned", event.getDetails().getDebugMessage());
        assertEquals(2, event.getDetails().getCategory());
        assertEquals(3, event.getEventType());
        assertEquals(6, BillingLogger.createErrorLogEvent(6).getResponseCode());
    }
}
