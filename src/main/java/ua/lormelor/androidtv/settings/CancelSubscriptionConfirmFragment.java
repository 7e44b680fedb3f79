package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import java.util.List;

import ua.lormelor.androidtv.old.R;

/**
 * Yes/no confirmation before cancelling. The title is the subscription name passed from the list.
 */
public class CancelSubscriptionConfirmFragment extends SetupFragment {

    /**
     * These ids tell the two buttons apart in A2.
     */
    private static final long CONFIRM_APPROVE_ID = 1011;
    private static final long CONFIRM_CANCEL_ID = 1012;

    private void hideProgress() {
        if (I() != null) {
            I().a1();
        }
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.cancel_subsriptions_description);
    }

    @Override
    protected String getTitleText() {
        // Without arguments the title is empty.
        if (y() != null) {
            return y().getString("subscription_title", "");
        }
        return "";
    }


    @Override
    public void A2(androidx.leanback.widget.u_2 action) {
        if (action.c() == CONFIRM_CANCEL_ID) {
            hideProgress();
        } else if (action.c() == CONFIRM_APPROVE_ID) {
            long subscriptionId = y().getLong("subscription_id", 0);
            // 0 is the default when the id is absent, and in that case no cancel step is started.
            if (subscriptionId != 0) {
                CancelSubscriptionStep cancelStep = new CancelSubscriptionStep();
                Bundle args = new Bundle();
                args.putLong("subscription_id", subscriptionId);
                cancelStep.E1(args);

                if (I() != null) {
                    androidx.leanback.app.g_2.R1(I(), cancelStep);
                }
            }
        }
    }

    @Override
    public void t2(List<androidx.leanback.widget.u_2> actions, Bundle savedInstanceState) {
        // "No" is added before "yes", so it is listed first.
        actions.add(new androidx.leanback.widget.u_2.a_2(t())
                .s(U().getString(R.string.button_no))
                .m(CONFIRM_CANCEL_ID)
                .t()
        );

        actions.add(new androidx.leanback.widget.u_2.a_2(t())
                .s(U().getString(R.string.button_yes))
                .m(CONFIRM_APPROVE_ID)
                .t()
        );
    }
}
