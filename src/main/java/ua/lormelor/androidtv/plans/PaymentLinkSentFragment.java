package ua.lormelor.androidtv.plans;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.u_2;
import androidx.leanback.widget.z_2;

import java.util.List;

import ua.lormelor.androidtv.old.R;

/**
 * Final screen after the payment link is emailed. Its single OK action closes the host activity.
 */
public class PaymentLinkSentFragment extends PlanPriceSelectionBaseFragment {

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {

        if (plan == null || t() == null) {
            super.t2(actions, savedInstanceState);
            return;
        }

        actions.add(new u_2.a_2(t())
                .m(1)
                .s("OK")
                .h(false)
                .j(true)
                .n(false).t());
        super.t2(actions, savedInstanceState);
    }

    @Override
    public void A2(u_2 action) {
        // Any action, not only OK, finishes the host activity after the base handling runs.
        super.A2(action);

        Activity activity = t();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        // The title and description are filled only while an activity is attached.
        if (t() == null) {
            return;
        }

        featuresTextView.setVisibility(View.GONE);

        titleTextView.setText(t().getString(R.string.done_label));
        descriptionTextView.setText(t().getString(R.string.payment_link_email_sent_description));
    }

    @Override
    public z_2 u2() {
        return new PriceSelectionStylist();
    }
}
