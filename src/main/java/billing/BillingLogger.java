package billing;

import com.google.android.gms.internal.play_billing.g4_2;
import com.google.android.gms.internal.play_billing.h4_2;
import com.google.android.gms.internal.play_billing.k4_2;
import com.google.android.gms.internal.play_billing.l4_2;
import com.google.android.gms.internal.play_billing.n4_2;
import com.google.android.gms.internal.play_billing.r4_2;

/** Builds logging payloads from billing results. */
public final class BillingLogger {

    /**
     * Puts the result's b() and a() values and the category into an inner event, and the type on
     * the outer payload. Returns null instead of throwing if building fails, so callers must
     * null-check.
     */
    public static h4_2 createClientLogEvent(
            int eventCategory, int eventType, com.android.billingclient.api.e_2 result) {
        try {
            g4_2 builder = h4_2.u();
            n4_2 eventBuilder = r4_2.u();

            eventBuilder.h(result.b());
            eventBuilder.g(result.a());
            eventBuilder.l(eventCategory);

            builder.g(eventBuilder);
            builder.h(eventType);
            return (h4_2) builder.c();
        } catch (Exception e) {
            com.google.android.gms.internal.play_billing.v_2.j("BillingLogger", "Unable to create logging payload", e);
            return null;
        }
    }

    /**
     * The payload carries only the response code. Like the method above, returns null on any build
     * failure.
     */
    public static l4_2 createErrorLogEvent(int responseCode) {
        try {
            k4_2 builder = l4_2.t();
            builder.g(responseCode);
            return (l4_2) builder.c();
        } catch (Exception e) {
            com.google.android.gms.internal.play_billing.v_2.j("BillingLogger", "Unable to create logging payload", e);
            return null;
        }
    }
}
