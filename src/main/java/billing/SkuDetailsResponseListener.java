/*
 * Deprecated callback receiving a billing result with a list of SKU details.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

@Deprecated
public interface SkuDetailsResponseListener {

  void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
