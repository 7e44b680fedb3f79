/*
 * Final step after the payment link was emailed: it shows a done title and description, and a
 * single OK action that closes the activity.
 */
package ua.lormelor.androidtv.plans;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import ua.lormelor.androidtv.old.R;

public class PaymentLinkSentFragment extends PlanPriceSelectionBaseFragment {

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // Without a plan or an activity, no OK row is added and only the base actions are built.
        if (plan == null || getActivity() == null) {
            super.onCreateActions(actions, savedInstanceState);
            return;
        }

        actions.add(new GuidedAction.Builder(getActivity())
                .id(1)
                .title("OK")
                .editable(false)
                .focusable(true)
                .infoOnly(false).build());
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Any click, not only id 1, finishes the host activity and ends the whole purchase flow.
        super.onGuidedActionClicked(action);

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        featuresTextView.setVisibility(View.GONE);

        titleTextView.setText(getActivity().getString(R.string.done_label));
        descriptionTextView.setText(getActivity().getString(R.string.payment_link_email_sent_description));
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new PriceSelectionStylist();
    }
}
