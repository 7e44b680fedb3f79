package ua.lormelor.androidtv.settings;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import androidx.leanback.widget.u_2;

import app.channels.SessionManager;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

/**
 * Read-only list of the current user's fields plus a logout entry.
 */
public class ProfileFragment extends SetupFragment {

    @Override
    protected String getTitleText() {
        return a0(R.string.profile_title);
    }

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {
        User user = SessionManager.getUser();
        // With no user the activity finishes and no actions are added.
        if (user == null) {
            x1().finish();
            return;
        }

        // Ids 1015 to 1019 identify the rows; only 1019 is handled in A2, the rest are display
        // only.
        u_2 idAction = new u_2.a_2(t())
                .s(a0(R.string.prifile_user_id))
                .d(String.valueOf(user.id))
                .m(1015)
                .t();

        actions.add(idAction);

        // Optional fields appear only when present, in the order phone, name, email, always before
        // logout.
        if (user.hasPhone()) {
            u_2 phoneAction = new u_2.a_2(t())
                    .r(R.string.phofile_user_phone)
                    .d(user.phone)
                    .m(1017)
                    .t();

            actions.add(phoneAction);
        }

        if (user.hasName()) {
            u_2 nameAction = new u_2.a_2(t())
                    .s(a0(R.string.prifile_user_name))
                    .d(user.name)
                    .m(1016)
                    .t();

            actions.add(nameAction);
        }

        if (user.hasEmail()) {
            u_2 emailAction = new u_2.a_2(t())
                    .s(a0(R.string.profile_user_email))
                    .d(user.email)
                    .m(1018)
                    .t();

            actions.add(emailAction);
        }

        u_2 logoutAction = new u_2.a_2(t())
                .s(a0(R.string.logout_button))
                .m(1019)
                .t();

        actions.add(logoutAction);
    }

    @Override
    public void A2(u_2 action) {
        if (action.c() == 1019) {
            // Logout is left to LogoutActivity; this fragment does not log out itself.
            Intent intent = new Intent(t(), LogoutActivity.class);
            N1(intent);
        }
    }
}
