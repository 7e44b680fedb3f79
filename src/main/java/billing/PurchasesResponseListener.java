package billing;

public interface PurchasesResponseListener {

  /**
   * Called with a single result object.
   */
  void onPurchasesResponse(com.android.billingclient.api.g_2 result);
}
