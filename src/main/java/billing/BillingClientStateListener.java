package billing;

/**
 * Reports setup completion with its result, and separately reports loss of the service connection.
 */
public interface BillingClientStateListener {

  void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult);

  void onBillingServiceDisconnected();
}
