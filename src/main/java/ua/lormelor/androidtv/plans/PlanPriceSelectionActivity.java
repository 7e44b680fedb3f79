/*
 * Hosts the price-selection guided step and runs the in-app billing flow for it. onCreate adds the
 * fragment with the intent extras and builds a BillingHelper. It initialises the helper with every
 * store price id from the main plans' ANDROID gateways, then sets the listener. Once details load
 * after onReady, store-formatted prices replace the plan prices. A purchase's signed JSON and the
 * order id go to the server, and the purchase is acknowledged only on a successful reply.
 * onPurchaseCompleted refreshes the plans cache and finishes with RESULT_OK.
 */
package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import billing.BillingHelper;
import app.channels.PlanRepository;

import ua.lormelor.common.models.plans.PaymentGateway;
import ua.lormelor.common.models.plans.Plan;
import ua.lormelor.common.models.plans.Price;

public class PlanPriceSelectionActivity extends FragmentActivity
{
    private BillingHelper billingHelper;
    /**
     * Set only by onReady; while false, applySkuDetails changes nothing.
     */
    private boolean billingReady = false;
    /**
     * Stored by startPurchase and sent with the next verification; 0 if no purchase was started
     * through startPurchase.
     */
    private int orderId = 0;
    private ArrayList<String> skuIds;

    /**
     * Skips non-ANDROID gateways and prices without a store id. With no main plans the helper is
     * initialised with an empty list. billingHelper must exist before this runs.
     */
    private void loadSkuIds() {
        ArrayList<Plan> plans = PlanRepository.getMainPlans();
        skuIds = new ArrayList<>();
        if (plans != null) {
            for (Plan plan : plans) {
                for (PaymentGateway paymentGateway : plan.getPaymentGateways()) {
                    if (paymentGateway.getType() != PaymentGateway.Type.ANDROID) {
                        continue;
                    }
                    for (Price price : paymentGateway.getPrices()) {
                        if (price.getPgPriceId() != null) {
                            skuIds.add(price.getPgPriceId());
                        }
                    }
                }
            }
        }
        billingHelper.init(this, skuIds);
    }

    /**
     * For each price with store details, writes the formatted store price into value and blanks
     * currencyDisplay. getPrice already carries the currency, so later "value currency" text does
     * not show it twice. Prices without details keep their own values.
     */
    private void applySkuDetails() {
        ArrayList<Plan> plans = PlanRepository.getMainPlans();
        if (plans != null && billingHelper != null && billingReady) {
            ArrayList<String> skuIds = new ArrayList<>();
            for (Plan plan : plans) {
                for (PaymentGateway paymentGateway : plan.getPaymentGateways()) {
                    if (paymentGateway.getType() != PaymentGateway.Type.ANDROID) {
                        continue;
                    }
                    for (Price price : paymentGateway.getPrices()) {
                        if (price.getPgPriceId() != null) {
                            skuIds.add(price.getPgPriceId());
                            SkuDetails details = billingHelper.getSkuDetails(price.getPgPriceId());
                            if (details != null) {
                                price.value = details.getPrice();
                                price.currencyDisplay = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends {"signed_data": purchase JSON, "order_id": orderId} as one Base64 line (NO_WRAP adds
     * no line breaks). A failed call or an unsuccessful HTTP status leaves the purchase
     * unacknowledged.
     */
    private void verifyPurchase(Purchase purchase) {
        JSONObject params = new JSONObject();
        try {
            params.put("signed_data", purchase.getOriginalJson());
            params.put("order_id", orderId);
            String b64Params = Base64.encodeToString(params.toString().getBytes(), Base64.NO_WRAP);
            ApiClient.confirmPurchase(b64Params, new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        billingHelper.acknowledge(purchase.getPurchaseToken());
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Does nothing once onDestroy has released the helper. orderId is stored before the launch
     * because verifyPurchase reads it when the purchase comes back.
     */
    public void startPurchase(String sku, int orderId) {
        if (billingHelper == null)
            return;
        this.orderId = orderId;
        billingHelper.launchPurchase(sku, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlanPriceSelectionGuidedFragment fragment = new PlanPriceSelectionGuidedFragment();
        // Passed on unchanged; the fragment reads its "plan" and "price" ids from them.
        Bundle arguments = getIntent().getExtras();
        fragment.setArguments(arguments);
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
        billingHelper = new BillingHelper();
        loadSkuIds();
        billingHelper.setListener(new BillingHelper.Listener() {
            @Override
            public void onCancelled() {
                // The isFinishing check keeps back navigation from running on a screen that is
                // already closing.
                if (!isFinishing()) {
                    onBackPressed();
                }
            }

            @Override
            public void onReady() {
                // applySkuDetails checks this flag, so details that load before readiness are not
                // applied.
                billingReady = true;
            }

            @Override
            public void onPurchased(Purchase purchase) {
                verifyPurchase(purchase);
            }

            @Override
            public void onSkuDetailsLoaded() {
                applySkuDetails();
            }

            @Override
            public void onError(String message) {
                // The error is shown to the user before the screen is left.
                Toast.makeText(PlanPriceSelectionActivity.this, message, Toast.LENGTH_LONG).show();
                if (!isFinishing()) {
                    onBackPressed();
                }
            }

            @Override
            public void onPurchaseCompleted() {
                // Update plans cache
                PlanRepository.updatePlans(PlanPriceSelectionActivity.this);

                // Tells the caller a purchase went through before the activity closes.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Nulling the helper after release makes startPurchase's null check refuse later launches.
        if (billingHelper != null) {
            billingHelper.release();
            billingHelper = null;
        }
        super.onDestroy();
    }
}
