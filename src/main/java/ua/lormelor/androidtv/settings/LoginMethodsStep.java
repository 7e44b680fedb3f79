package ua.lormelor.androidtv.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.auth.AuthActivity;
import ua.lormelor.androidtv.old.R;

/**
 * Four login options. Ids 1010 to 1013 are shared between t2 and A2. Display order comes from t2
 * (SMS first), not from the id values.
 */
public class LoginMethodsStep extends SetupFragment {

    @Override
    public void A2(GuidedAction action) {
        // All ids fit in an int. Unknown ids fall through with no action.
        switch ((int) action.c()) {
            case 1011:
                GuidedStepSupportFragment.R1(x1().V(), new GoogleLoginStep());
                break;

            case 1012:
                // Unlike the other choices, QR login is not pushed through
                // GuidedStepSupportFragment.R1.
                new LoginWithQrFragment().d2(x1().V(), null);
                break;

            case 1013:
                GuidedStepSupportFragment.R1(x1().V(), new LoginOptionsFragment());
                break;

            case 1010:
                // SMS login opens AuthActivity instead of a guided step.
                N1(new Intent(y1(), AuthActivity.class));
                break;
        }
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.login_description);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.menu_item_login);
    }

    @Override
    public void t2(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(t())
                .s(U().getString(R.string.login_with_sms))
                .l(true)
                .m(1010)
                .t());
        actions.add(new GuidedAction.Builder(t())
                .s(U().getString(R.string.login_with_google))
                .l(true)
                .m(1011)
                .t());
        actions.add(new GuidedAction.Builder(t())
                .s(U().getString(R.string.login_with_qr))
                .l(true)
                .m(1012)
                .t());
        actions.add(new GuidedAction.Builder(t())
                .s(U().getString(R.string.login_with_pass))
                .l(true)
                .m(1013)
                .t());
    }
}
