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
     * Captured in t2. A2 depends on it having been set there.
     */
    private User currentUser;

    @Override
    public void A2(androidx.leanback.widget.u_2 action) {

        if (I() == null) {
            return;
        }

        long subscriptionId = action.c();
        // Action ids are subscription ids set in t2, so the narrowing cast gives the id back.
        Subscription sub = currentUser.findSubscriptionById((int) subscriptionId);
        // Non-recurrent subscriptions are listed, but choosing one does nothing.
        if (sub != null && sub.isRecurrent()) {
            CancelSubscriptionConfirmFragment step = new CancelSubscriptionConfirmFragment();
            Bundle args = new Bundle();
            args.putString("subscription_title", action.t().toString());
            args.putLong("subscription_id", action.c());
            step.E1(args);
            androidx.leanback.app.g_2.R1(I(), step);
        }
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.profile_your_active_subscriptions_category);
    }

    @Override
    public void t2(List<androidx.leanback.widget.u_2> actions, Bundle savedInstanceState) {
        User user = SessionManager.getUser();
        currentUser = user;
        if (user == null) {
            // With no user the screen is left instead of showing an empty list.
            a2();
            return;
        }
        ArrayList<Subscription> subscriptions = user.getSubscriptions();
        if (subscriptions != null && subscriptions.size() > 0) {
            for (Subscription s : subscriptions) {
                String desc = s.getExpiresAtTitle();
                if (s.isRecurrent()) {
                    // Recurrent entries get an extra line noting that automatic payment is
                    // enabled.
                    desc += "\n" + t().getString(R.string.automatic_payment_emabled_note);
                }
                actions.add(new androidx.leanback.widget.u_2.a_2(t())
                        .s(s.getName())
                        .d(desc)
                        .p(true)
                        .n(false)
                        .i(true)
                        .l(true)
                        .m(s.getId())
                        .t()
                );
            }
        }
    }
}
