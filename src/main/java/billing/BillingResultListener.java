package billing;

@Deprecated
public interface BillingResultListener {

  /**
   * Deprecated callback that receives one billing result per response.
   */
  void onResponse(com.android.billingclient.api.BillingResult billingResult);
}
