/*
 * Asks the user to confirm logging out and shows the signed-in user's name or email as the
 * breadcrumb. Yes clears the app session and signs out of Firebase. Either button then finishes
 * the hosting activity.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.leanback.widget.GuidedAction;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

import app.channels.SessionManager;

public class LogoutFragment extends SetupFragment {

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Id 1 is the Yes action built in onCreateActions. Any other id, No included, only closes
        // the screen.
        if (1 == action.getId()) {
            SessionManager.logout(getActivity());
            FirebaseAuth.getInstance().signOut();
        }
        getActivity().finish();
    }

    @Override
    protected String getDescription() {
        return getString(R.string.logout_button);
    }

    @Override
    protected String getBreadcrumb() {
        User user = SessionManager.getUser();
        // The name wins over the email. With no user, or with neither field set, the breadcrumb is
        // empty.
        if (user != null) {
            if (user.hasName()) {
                return user.name;
            } else if (user.hasEmail()) {
                return user.email;
            }
        }
        return "";
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.dialog_confirm_logout);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(1)
                        .title(getString(R.string.button_yes))
                        .build()
        );
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(2)
                        .title(getString(R.string.button_no))
                        .build()
        );
    }
}
