/*
 * Asks the user to confirm cancelling one subscription, whose title and id come from the fragment
 * arguments. Pressing No pops this step off the back stack. Pressing Yes with a nonzero id pushes
 * a CancelSubscriptionStep carrying the same id, and that step sends the cancellation request.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.old.R;

public class CancelSubscriptionConfirmFragment extends SetupFragment {

    /**
     * These ids tell the two buttons apart in onGuidedActionClicked.
     */
    private static final long CONFIRM_APPROVE_ID = 1011;
    private static final long CONFIRM_CANCEL_ID = 1012;

    /**
     * Pops the top back-stack entry, which closes this confirmation step. When the fragment has no
     * fragment manager, nothing happens.
     */
    private void hideProgress() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.cancel_subsriptions_description);
    }

    @Override
    protected String getTitleText() {
        if (getArguments() != null) {
            // A missing title key falls back to an empty title rather than null.
            return getArguments().getString("subscription_title", "");
        }
        return "";
    }


    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == CONFIRM_CANCEL_ID) {
            hideProgress();
        } else if (action.getId() == CONFIRM_APPROVE_ID) {
            // An id of 0, which is also the default when the key is absent, means no subscription,
            // so Yes then does nothing and the step stays open.
            long subscriptionId = getArguments().getLong("subscription_id", 0);
            if (subscriptionId != 0) {
                CancelSubscriptionStep cancelStep = new CancelSubscriptionStep();
                Bundle args = new Bundle();
                args.putLong("subscription_id", subscriptionId);
                cancelStep.setArguments(args);

                if (getFragmentManager() != null) {
                    GuidedStepSupportFragment.add(getFragmentManager(), cancelStep);
                }
            }
        }
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // No is added first, so it is listed above Yes.
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.button_no))
                .id(CONFIRM_CANCEL_ID)
                .build()
        );

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.button_yes))
                .id(CONFIRM_APPROVE_ID)
                .build()
        );
    }
}
