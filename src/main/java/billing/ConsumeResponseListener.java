/*
 * Callback receiving a consume result together with its purchase token.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {

  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
