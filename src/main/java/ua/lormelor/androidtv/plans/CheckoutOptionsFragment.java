package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.u_2;
import androidx.leanback.widget.z_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ua.lormelor.androidtv.old.R;

/**
 * Offers two ways to pay for the chosen price: here, or by a link sent to an email address. Both
 * pass the same "price" and "plan" ids to the next screen.
 */
public class CheckoutOptionsFragment extends PlanPriceSelectionBaseFragment {

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {

        // With no plan or no host, only the base actions are added and neither checkout option
        // appears.
        if (plan == null || t() == null) {
            super.t2(actions, savedInstanceState);
            return;
        }

        actions.add(new u_2.a_2(t())
                .m(1)
                .s(t().getString(R.string.pay_for_order_here_button))
                .h(false)
                .j(true)
                .n(false).t());

        actions.add(new u_2.a_2(t())
                .m(2)
                .s(t().getString(R.string.send_payment_link_to_email_button))
                .h(false)
                .j(true)
                .n(false).t());

        super.t2(actions, savedInstanceState);
    }

    @Override
    public void A2(u_2 action) {
        // The ids 1 and 2 set on the actions in t2 pick the branch. Any other id does nothing.
        if (action.c() == 1) {
            logWebCheckoutOption();

            OrderLoadingFragment fragment = new OrderLoadingFragment();
            Bundle args = new Bundle();
            // OrderLoadingFragment reads the "price" key back to look up the price.
            args.putInt("price", selectedPrice.getId());
            args.putInt("plan", plan.getId());
            fragment.E1(args);

            g_2.R1(I(), fragment);

        } else if (action.c() == 2) {
            logEmailCheckoutOption();

            PaymentEmailFragment fragment = new PaymentEmailFragment();
            Bundle args = new Bundle();
            args.putInt("price", selectedPrice.getId());
            args.putInt("plan", plan.getId());
            fragment.E1(args);

            g_2.R1(I(), fragment);
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        if (plan == null || selectedPrice == null) {
            return;
        }

        featuresTextView.setVisibility(View.GONE);

        String period;
        String price = "";
        // A non-empty special value is shown instead of the regular value. For example, special
        // value "99" gives "<period> за 99 <currency>".
        if (!TextUtils.isEmpty(selectedPrice.specialValue)) {
            price += selectedPrice.getSpecialValue();
        } else {
            price += selectedPrice.getValue();
        }
        period = selectedPrice.getPeriodDisplay() + " за " + price + " " + selectedPrice.getCurrencyDisplay();

        String description = period + "\n\n" + a0(R.string.eula_auth_notice_sub);
        descriptionTextView.setText(description);
    }

    @Override
    public z_2 u2() {
        return new PriceSelectionStylist();
    }

    private void logWebCheckoutOption() {
        Bundle params = new Bundle();
        params.putString("checkout_option", "WEB");

        // Analytics may be unset, in which case the event is skipped.
        FirebaseAnalytics analytics = this.analytics;
        if (analytics != null) {
            analytics.a("set_checkout_option", params);
        }
    }

    private void logEmailCheckoutOption() {
        Bundle params = new Bundle();
        params.putString("checkout_option", "EMAIL");

        FirebaseAnalytics analytics = this.analytics;
        if (analytics != null) {
            analytics.a("set_checkout_option", params);
        }
    }
}
