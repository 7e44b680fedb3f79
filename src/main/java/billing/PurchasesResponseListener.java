/*
 * Callback receiving the result of a purchases query as one object.
 */
package billing;

public interface PurchasesResponseListener {

  void onPurchasesResponse(PurchasesResult result);
}
