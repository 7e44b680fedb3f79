package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

import app.channels.SessionManager;

public class LogoutFragment extends SetupFragment {

    @Override
    public void A2(androidx.leanback.widget.u_2 action) {
        // Only id 1 (yes) signs out of both the session and FirebaseAuth. Any other choice just
        // closes the screen.
        if (1 == action.c()) {
            SessionManager.logout(t());
            FirebaseAuth.getInstance().h();
        }
        // The activity finishes whichever button was chosen.
        t().finish();
    }

    @Override
    protected String getDescription() {
        return a0(R.string.logout_button);
    }

    @Override
    protected String getBreadcrumb() {
        // Breadcrumb is the name, else the email, else an empty string. Phone is not used here.
        User user = SessionManager.getUser();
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
        return a0(R.string.dialog_confirm_logout);
    }

    @Override
    public void t2(List<androidx.leanback.widget.u_2> actions, Bundle savedInstanceState) {
        actions.add(
                new androidx.leanback.widget.u_2.a_2(t())
                        .m(1)
                        .s(a0(R.string.button_yes))
                        .t()
        );
        actions.add(
                new androidx.leanback.widget.u_2.a_2(t())
                        .m(2)
                        .s(a0(R.string.button_no))
                        .t()
        );
    }
}
