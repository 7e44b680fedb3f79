package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;
import ua.lormelor.common.models.plans.Subscription;

import app.channels.SessionManager;

/**
 * Lists the user's subscriptions. Choosing a recurrent one opens the cancel confirmation.
 */
public class SubscriptionsFragment extends SetupFragment {

    /**
     * Captured in onCreateActions. onGuidedActionClicked depends on it having been set there.
     */
    private User currentUser;

    @Override
    public void onGuidedActionClicked(androidx.leanback.widget.GuidedAction action) {

        if (getFragmentManager() == null) {
            return;
        }

        long subscriptionId = action.getId();
        // Action ids are subscription ids set in onCreateActions, so the narrowing cast gives the id back.
        Subscription sub = currentUser.findSubscriptionById((int) subscriptionId);
        // Non-recurrent subscriptions are listed, but choosing one does nothing.
        if (sub != null && sub.isRecurrent()) {
            CancelSubscriptionConfirmFragment step = new CancelSubscriptionConfirmFragment();
            Bundle args = new Bundle();
            args.putString("subscription_title", action.getTitle().toString());
            args.putLong("subscription_id", action.getId());
            step.setArguments(args);
            androidx.leanback.app.GuidedStepSupportFragment.add(getFragmentManager(), step);
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.profile_your_active_subscriptions_category);
    }

    @Override
    public void onCreateActions(List<androidx.leanback.widget.GuidedAction> actions, Bundle savedInstanceState) {
        User user = SessionManager.getUser();
        currentUser = user;
        if (user == null) {
            // With no user the screen is left instead of showing an empty list.
            finishGuidedStepSupportFragments();
            return;
        }
        ArrayList<Subscription> subscriptions = user.getSubscriptions();
        if (subscriptions != null && subscriptions.size() > 0) {
            for (Subscription s : subscriptions) {
                String desc = s.getExpiresAtTitle();
                if (s.isRecurrent()) {
                    // Recurrent entries get an extra line noting that automatic payment is
                    // enabled.
                    desc += "\n" + getActivity().getString(R.string.automatic_payment_emabled_note);
                }
                actions.add(new androidx.leanback.widget.GuidedAction.Builder(getActivity())
                        .title(s.getName())
                        .description(desc)
                        .multilineDescription(true)
                        .infoOnly(false)
                        .enabled(true)
                        .hasNext(true)
                        .id(s.getId())
                        .build()
                );
            }
        }
    }
}
