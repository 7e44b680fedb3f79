/*
 * Builds and handles the price list for one plan. Each payment gateway with prices gets a
 * non-focusable header row, followed by one PlanAction per price whose action id is the price id.
 * A click on a price logs an add-to-cart event. It then pushes CheckoutOptionsFragment for a WEB
 * gateway, or logs the in-app checkout option and pushes OrderLoadingFragment otherwise. Both
 * fragments get the price and plan ids. Rows are drawn by PriceSelectionStylist.
 */
package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import ua.lormelor.common.models.plans.PaymentGateway;
import ua.lormelor.common.models.plans.Price;

import logging.DebugLog;
import app.channels.PlanRepository;

public class PlanPriceSelectionGuidedFragment extends PlanPriceSelectionBaseFragment
{
    /**
     * Sends one item with quantity 1, using the plan's id and name and the price's value. Nothing
     * is logged when analytics is null.
     */
    private void logAddToCart(Price price) {
        Bundle items = new Bundle();
        items.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(plan.id));
        items.putString(FirebaseAnalytics.Param.ITEM_NAME, plan.name);
        items.putString(FirebaseAnalytics.Param.PRICE, price.value);
        items.putLong(FirebaseAnalytics.Param.QUANTITY, 1L);

        Bundle bundle = new Bundle();
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{items});

        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
        }
    }

    private void logCheckoutOption() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, "ANDROID_IAP");
        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.SET_CHECKOUT_OPTION, bundle);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action)
    {
        // Disabled actions are ignored; so are the gateway headers, since they are not
        // PlanActions.
        if (!action.isEnabled())
            return;

        if (action instanceof PlanAction) {
            // The action id is the Price id set in onCreateActions.
            int priceId = (int)action.getId();
            Price price = PlanRepository.findPriceById(priceId);
            // A null gateway falls to the in-app branch below.
            PaymentGateway gateway = PlanRepository.findGatewayByPrice(price);

            // A missing price skips the event but not the navigation.
            if (price != null) {
                logAddToCart(price);
            }

            // Only a WEB gateway leads to the checkout options; every other type, and a null
            // gateway, goes straight to order loading.
            if (gateway != null && gateway.getType() == PaymentGateway.Type.WEB) {
                CheckoutOptionsFragment fragment = new CheckoutOptionsFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("price", priceId);
                arguments.putInt("plan", plan.getId());
                fragment.setArguments(arguments);
                GuidedStepSupportFragment.add(getFragmentManager(), fragment);
            } else {
                logCheckoutOption();

                OrderLoadingFragment fragment = new OrderLoadingFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("price", priceId);
                arguments.putInt("plan", plan.getId());
                fragment.setArguments(arguments);
                GuidedStepSupportFragment.add(getFragmentManager(), fragment);
            }
        }

    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
    {
        if (plan != null) {
            ArrayList<PaymentGateway> paymentGateways = plan.getPaymentGateways();
            if (paymentGateways != null && paymentGateways.size() > 0) {
                for (PaymentGateway paymentGateway : paymentGateways) {
                    ArrayList<Price> prices = paymentGateway.getPrices();
                    if (prices != null && prices.size() > 0) {
                        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity());
                        // Header row: shared id -1, not focusable, so it only labels the prices
                        // that follow.
                        actions.add(builder
                                .id(-1L)
                                .title(paymentGateway.getName())
                                .editable(false)
                                .focusable(false)
                                .infoOnly(false).build());

                        PlanAction.PlanActionBuilder priceBuilder;
                        for (Price price : prices) {
                            if (price != null) {
                                // A fresh builder per price, so no field set for one price leaks
                                // into the next.
                                priceBuilder = new PlanAction.PlanActionBuilder(getActivity());

                                priceBuilder.id(price.getId())
                                        .title(price.getPeriodDisplay())
                                        .editable(false)
                                        .focusable(true);

                                // Example with specialValue "99", value "149" and currency "c":
                                // description "99 c", second price "149 c". Without a special
                                // value the description is "149 c" and the second price is null.
                                if (!TextUtils.isEmpty(price.specialValue)) {
                                    priceBuilder.description(price.getSpecialValue() + " " + price.getCurrencyDisplay());
                                    priceBuilder.setSecondPrice(price.getValue() + " " + price.getCurrencyDisplay());
                                } else {
                                    priceBuilder.description(price.getValue() + " " + price.getCurrencyDisplay());
                                    priceBuilder.setSecondPrice(null);
                                }

                                actions.add(priceBuilder.build());
                            }
                        }
                    }
                }
            }
        }
        // Called after the list is filled, with the same actions list.
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        DebugLog.log("PriceGuidedActionsStylist onCreateActionsStylist");
        return new PriceSelectionStylist();
    }
}
