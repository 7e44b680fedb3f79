/*
 * Callback for the end of billing setup and for a lost service connection.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {

  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
