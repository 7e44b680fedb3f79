/*
 * Offers two ways to pay for the chosen plan price: paying here or getting a payment link by
 * email. onCreateActions adds the two choices, and onActivityCreated writes the price line into
 * the description. onGuidedActionClicked logs the chosen option to Firebase Analytics and pushes
 * the next step, passing the price and plan ids under "price" and "plan". Both branches read plan
 * and selectedPrice, which the base fragment holds.
 */
package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ua.lormelor.androidtv.old.R;

public class CheckoutOptionsFragment extends PlanPriceSelectionBaseFragment {

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // Without a plan or an activity, neither choice is added and only the base class's actions
        // are built.
        if (plan == null || getActivity() == null) {
            super.onCreateActions(actions, savedInstanceState);
            return;
        }

        // Ids 1 and 2 are the values onGuidedActionClicked compares against, so changing one here
        // means changing it there too.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1)
                .title(getActivity().getString(R.string.pay_for_order_here_button))
                .editable(false)
                .focusable(true)
                .infoOnly(false).build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(2)
                .title(getActivity().getString(R.string.send_payment_link_to_email_button))
                .editable(false)
                .focusable(true)
                .infoOnly(false).build());

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The ids 1 and 2 set on the actions in onCreateActions pick the branch. Any other id does nothing.
        if (action.getId() == 1) {
            logWebCheckoutOption();

            OrderLoadingFragment fragment = new OrderLoadingFragment();
            Bundle args = new Bundle();
            // OrderLoadingFragment reads this "price" key in onStart to look up the Price in
            // PlanRepository.
            args.putInt("price", selectedPrice.getId());
            args.putInt("plan", plan.getId());
            fragment.setArguments(args);

            GuidedStepSupportFragment.add(getFragmentManager(), fragment);

        } else if (action.getId() == 2) {
            logEmailCheckoutOption();

            PaymentEmailFragment fragment = new PaymentEmailFragment();
            Bundle args = new Bundle();
            args.putInt("price", selectedPrice.getId());
            args.putInt("plan", plan.getId());
            fragment.setArguments(args);

            GuidedStepSupportFragment.add(getFragmentManager(), fragment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (plan == null || selectedPrice == null) {
            return;
        }

        // The features text is hidden, so only the price line and the notice remain visible.
        featuresTextView.setVisibility(View.GONE);

        String period;
        String price = "";
        // A non-empty special value replaces the regular value in the text; for example, special
        // "99" with regular "149" shows 99.
        if (!TextUtils.isEmpty(selectedPrice.specialValue)) {
            price += selectedPrice.getSpecialValue();
        } else {
            price += selectedPrice.getValue();
        }
        period = selectedPrice.getPeriodDisplay() + " за " + price + " " + selectedPrice.getCurrencyDisplay();

        String description = period + "\n\n" + getString(R.string.eula_auth_notice_sub);
        descriptionTextView.setText(description);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new PriceSelectionStylist();
    }

    private void logWebCheckoutOption() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, "WEB");

        // When analytics is null, the event is skipped without any error.
        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.SET_CHECKOUT_OPTION, params);
        }
    }

    private void logEmailCheckoutOption() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, "EMAIL");

        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.SET_CHECKOUT_OPTION, params);
        }
    }
}
