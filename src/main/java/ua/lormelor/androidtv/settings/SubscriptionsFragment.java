/*
 * Lists the signed-in user's subscriptions, each as an action whose id is the subscription id.
 * Each description shows the expiry text and, for recurrent subscriptions, an automatic payment
 * note. Clicking a recurrent subscription pushes CancelSubscriptionConfirmFragment with its title
 * and id. When there is no user at build time, all guided steps are finished instead.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;
import ua.lormelor.common.models.plans.Subscription;

import app.channels.SessionManager;

public class SubscriptionsFragment extends SetupFragment {

    /**
     * Captured in onCreateActions. onGuidedActionClicked depends on it having been set there.
     */
    private User currentUser;

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        if (getFragmentManager() == null) {
            // Without a fragment manager no step can be pushed, so the click is ignored.
            return;
        }

        long subscriptionId = action.getId();
        // Action ids are subscription ids set in onCreateActions, so the narrowing cast gives the id back.
        Subscription subscription = currentUser.findSubscriptionById((int) subscriptionId);
        // Only recurrent subscriptions open the confirmation. Other subscriptions are listed but
        // do nothing when clicked.
        if (subscription != null && subscription.isRecurrent()) {
            CancelSubscriptionConfirmFragment step = new CancelSubscriptionConfirmFragment();
            Bundle args = new Bundle();
            args.putString("subscription_title", action.getTitle().toString());
            // Passed as a long. CancelSubscriptionStep later narrows it back to int for the
            // lookup.
            args.putLong("subscription_id", action.getId());
            step.setArguments(args);
            GuidedStepSupportFragment.add(getFragmentManager(), step);
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.profile_your_active_subscriptions_category);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        User user = SessionManager.getUser();
        currentUser = user;
        if (user == null) {
            finishGuidedStepSupportFragments();
            return;
        }
        ArrayList<Subscription> subscriptions = user.getSubscriptions();
        // A null or empty list leaves the screen with no actions.
        if (subscriptions != null && subscriptions.size() > 0) {
            for (Subscription subscription : subscriptions) {
                String description = subscription.getExpiresAtTitle();
                if (subscription.isRecurrent()) {
                    // A recurrent subscription gets the note on a second line, which
                    // multilineDescription lets show in full.
                    description += "\n" + getActivity().getString(R.string.automatic_payment_emabled_note);
                }
                actions.add(new GuidedAction.Builder(getActivity())
                        .title(subscription.getName())
                        .description(description)
                        .multilineDescription(true)
                        .infoOnly(false)
                        .enabled(true)
                        .hasNext(true)
                        .id(subscription.getId())
                        .build()
                );
            }
        }
    }
}
