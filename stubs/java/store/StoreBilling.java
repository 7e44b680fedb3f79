package store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import billing.BillingClientStateListener;
import billing.BillingResultListener;
import billing.PurchasesResponseListener;
import billing.PurchasesResult;
import billing.SkuDetailsResponseListener;

/**
 * Stand-in for the app store's billing service, which is not rebuilt (see README). It connects,
 * knows no product and takes no payment: a purchase ends unpaid with UNPAID_MESSAGE. Only a test's
 * own call to givePurchase makes the next purchase of that product go through; its token can be
 * acknowledged once. Answers come later on the main thread, as the store's do.
 */
public class StoreBilling {
    public static final String UNPAID_MESSAGE = "The store took no payment: nothing was bought";

    private static final Set<String> givenProducts = new HashSet<>();
    private static final Set<String> unacknowledgedTokens = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public StoreBilling(Context context) {
    }

    /** For tests only: the next purchase of this product is paid. */
    public static void givePurchase(String productId) {
        givenProducts.add(productId);
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /**
     * The productIds argument is ignored, and the answer is always OK with an empty list, so no
     * requested product ever gets details here, whereas a real store returns details for the
     * products it knows.
     */
    public void querySkuDetails(List<String> productIds, SkuDetailsResponseListener listener) {
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    public void launchBillingFlow(Activity activity, String productId, PurchasesResponseListener listener) {
        if (!givenProducts.remove(productId)) {
            post(() -> listener.onPurchasesResponse(new PurchasesResult(
                    result(BillingResponseCode.BILLING_UNAVAILABLE, UNPAID_MESSAGE), null)));
            return;
        }
        String token = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "store-" + token)
                    .put("packageName", activity.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            unacknowledgedTokens.add(token);
            post(() -> listener.onPurchasesResponse(new PurchasesResult(
                    result(BillingResponseCode.OK, ""), Collections.singletonList(purchase))));
        } catch (JSONException e) {
            post(() -> listener.onPurchasesResponse(new PurchasesResult(
                    result(BillingResponseCode.ERROR, e.getMessage()), null)));
        }
    }

    public void acknowledge(String purchaseToken, BillingResultListener listener) {
        boolean known = unacknowledgedTokens.remove(purchaseToken);
        post(() -> listener.onResponse(known ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase to acknowledge")));
    }

    public void endConnection() {
        connected = false;
    }

    private void post(Runnable answer) {
        handler.post(() -> {
            if (connected) {
                answer.run();
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
