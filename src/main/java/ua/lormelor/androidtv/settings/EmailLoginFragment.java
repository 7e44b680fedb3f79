package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import java.util.List;

import androidx.leanback.widget.u_2;

import ua.lormelor.androidtv.old.R;

/**
 * Collects email and password, validates them, and hands them to LoginFragment, which sends the
 * request.
 */
public class EmailLoginFragment extends SetupFragment {
    private boolean isEmailValid() {
        String email = getEmail();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String getEmail() {
        u_2 action = Y1(1);
        if (action != null && action.l() != null) {
            return action.l().toString().replace(" ", "");
        }
        return "";
    }

    private String getPassword() {
        u_2 action = Y1(2);
        if (action != null && action.l() != null) {
            // The password is kept exactly as typed, spaces included.
            return action.l().toString();
        }
        return "";
    }

    private boolean isPasswordValid() {
        // Only length is checked: at least 6 characters, e.g. "12345" fails.
        return getPassword().length() >= 6;
    }

    @Override
    protected String getDescription() {
        return a0(R.string.menu_item_login);
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.login_with_email_description);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.login_with_email);
    }

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {

        // Ids 1, 2 and 5 are the ones getEmail, getPassword and A2 look up; a change here must be
        // made there too.
        u_2 emailAction = new u_2.a_2(t())
                .s(a0(R.string.email_input_hint))
                .m(1)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .t();

        actions.add(emailAction);

        u_2 pwdAction = new u_2.a_2(t())
                .s(a0(R.string.password_input_hint))
                .m(2)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .t();

        actions.add(pwdAction);

        u_2 actionLogin = new u_2.a_2(t())
                .m(5)
                .s(a0(R.string.login_button))
                .t();

        actions.add(actionLogin);
    }

    @Override
    public void A2(u_2 action) {
        long id = action.c();

        // Email is checked before password; the first failure shows a Toast and nothing is sent.
        if (id == 5) {
            if (!isEmailValid()) {
                Toast.makeText(A(), R.string.incorrect_email, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPasswordValid()) {
                Toast.makeText(A(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
                return;
            }

            LoginFragment loginFragment = new LoginFragment();

            Bundle args1 = new Bundle();
            args1.putString("EMAIL_ADDRESS_ARG", getEmail());
            args1.putString("PASSWORD_ARG", getPassword());
            // These keys must match the ones LoginFragment reads; with no PHONE_ARG it sends
            // "email".
            loginFragment.E1(args1);

            androidx.leanback.app.g_2.R1(I(), loginFragment);
        }
    }
}
