/*
 * Drives a purchase through StoreBilling: init connects and, once the service answers OK, tells
 * the listener it is ready and loads the store details of the given ids into a map. launchPurchase
 * and acknowledge then use that connection, and release ends it. The store field holds the
 * connection state: it is null before init, after a disconnect and after release, and the purchase
 * calls then report an error or do nothing. Outcomes reach the app only through the Listener,
 * which may be unset.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;

import store.StoreBilling;

/**
 * The app's wrapper of the store's billing service: it connects, loads the store details of the
 * given products, launches a purchase and acknowledges it, and tells its Listener.
 */
public class BillingHelper {

    public interface Listener {
        void onCancelled();

        void onReady();

        void onPurchased(Purchase purchase);

        void onSkuDetailsLoaded();

        void onError(String message);

        void onPurchaseCompleted();
    }

    /**
     * Store details by product id, filled by the query in init. getSkuDetails returns null for an
     * id that is not loaded yet or that the store did not return.
     */
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    private StoreBilling store;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init(Activity activity, ArrayList<String> skuIds) {
        store = new StoreBilling(activity);
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup calls no listener method, so the app hears nothing of it.
                if (store == null || billingResult.getResponseCode() != BillingResponseCode.OK) {
                    return;
                }
                if (listener != null) {
                    listener.onReady();
                }
                store.querySkuDetails(skuIds, (result, details) -> {
                    if (result.getResponseCode() != BillingResponseCode.OK || details == null) {
                        return;
                    }
                    for (SkuDetails detail : details) {
                        skuDetails.put(detail.getSku(), detail);
                    }
                    if (listener != null) {
                        listener.onSkuDetailsLoaded();
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // With the connection dropped, launchPurchase reports "Billing is not connected"
                // and acknowledge does nothing until init runs again.
                store = null;
            }
        });
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public void launchPurchase(String sku, Activity activity) {
        if (store == null) {
            error(null);
            return;
        }
        store.launchBillingFlow(activity, sku, result -> {
            BillingResult billingResult = result.getBillingResult();
            // Without a listener the whole result is dropped, errors included.
            if (listener == null) {
                return;
            }
            if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                listener.onCancelled();
            } else if (billingResult.getResponseCode() != BillingResponseCode.OK || result.getPurchasesList() == null) {
                error(billingResult);
            } else {
                // Each paid purchase gets its own onPurchased call, and a list holding only
                // pending purchases calls nothing.
                for (Purchase purchase : result.getPurchasesList()) {
                    // A pending purchase is not paid yet.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        listener.onPurchased(purchase);
                    }
                }
            }
        });
    }

    /**
     * An unconnected store ignores the call without telling the listener, unlike launchPurchase.
     */
    public void acknowledge(String purchaseToken) {
        if (store == null) {
            return;
        }
        store.acknowledge(purchaseToken, billingResult -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                error(billingResult);
            } else if (listener != null) {
                listener.onPurchaseCompleted();
            }
        });
    }

    public void release() {
        if (store != null) {
            store.endConnection();
            store = null;
        }
    }

    private void error(BillingResult billingResult) {
        if (listener != null) {
            // A null result means there was no connection; otherwise the store's debug message is
            // passed on.
            listener.onError(billingResult != null ? billingResult.getDebugMessage() : "Billing is not connected");
        }
    }
}
