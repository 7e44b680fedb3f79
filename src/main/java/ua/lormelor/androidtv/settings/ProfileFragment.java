/*
 * Shows the signed-in user's details as display-only rows, plus a logout row that starts
 * LogoutActivity. The user is read from SessionManager when the actions are created. Without a
 * user, the hosting activity is finished and no rows are added. Optional rows appear only when the
 * user has that field, in the order id, phone, name, email.
 */
package ua.lormelor.androidtv.settings;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import androidx.leanback.widget.GuidedAction;

import app.channels.SessionManager;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

public class ProfileFragment extends SetupFragment {

    @Override
    protected String getTitleText() {
        return getString(R.string.profile_title);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        User user = SessionManager.getUser();
        // Returning right after finish() leaves the actions list empty.
        if (user == null) {
            requireActivity().finish();
            return;
        }

        // Ids 1015 to 1019 identify the rows; only 1019 is handled in onGuidedActionClicked, the rest are display
        // only.
        GuidedAction idAction = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.prifile_user_id))
                .description(String.valueOf(user.id))
                .id(1015)
                .build();

        actions.add(idAction);

        // Rows are added in this order, so the phone row comes before the name row despite its
        // higher id.
        if (user.hasPhone()) {
            GuidedAction phoneAction = new GuidedAction.Builder(getActivity())
                    .title(R.string.phofile_user_phone)
                    .description(user.phone)
                    .id(1017)
                    .build();

            actions.add(phoneAction);
        }

        if (user.hasName()) {
            GuidedAction nameAction = new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.prifile_user_name))
                    .description(user.name)
                    .id(1016)
                    .build();

            actions.add(nameAction);
        }

        if (user.hasEmail()) {
            GuidedAction emailAction = new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.profile_user_email))
                    .description(user.email)
                    .id(1018)
                    .build();

            actions.add(emailAction);
        }

        GuidedAction logoutAction = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.logout_button))
                .id(1019)
                .build();

        actions.add(logoutAction);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only the logout row reacts. This fragment does not close itself here.
        if (action.getId() == 1019) {
            Intent intent = new Intent(getActivity(), LogoutActivity.class);
            startActivity(intent);
        }
    }
}
