package billing;

public interface ConsumeResponseListener {

  /**
   * Receives the billing result together with a purchase token string.
   */
  void onConsumeResponse(com.android.billingclient.api.BillingResult billingResult, String purchaseToken);
}
