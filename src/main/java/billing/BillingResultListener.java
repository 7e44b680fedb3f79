/*
 * Deprecated callback that receives a single billing result.
 */
package billing;

import com.android.billingclient.api.BillingResult;

@Deprecated
public interface BillingResultListener {

  void onResponse(BillingResult billingResult);
}
