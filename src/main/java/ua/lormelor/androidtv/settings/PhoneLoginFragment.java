package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Toast;

import java.util.List;

import androidx.leanback.widget.u_2;

import ua.lormelor.androidtv.old.R;

/**
 * Collects phone and password, validates them, and hands them to LoginFragment, which sends the
 * request.
 */
public class PhoneLoginFragment extends SetupFragment {

    public boolean isPhoneValid() {
        String phone = getPhone();
        // After spaces are removed the value must be exactly 12 characters and match
        // Patterns.PHONE, e.g. "12 3456 789 012" becomes "123456789012".
        return phone.length() == 12 && Patterns.PHONE.matcher(phone).matches();
    }

    private String getPhone() {
        u_2 action = Y1(1);
        if (action != null && action.l() != null) {
            // Spaces are stripped, so the value sent is the same one validated.
            return action.l().toString().replace(" ", "");
        }
        return "";
    }

    private String getPassword() {
        u_2 action = Y1(2);
        if (action != null && action.l() != null) {
            return action.l().toString();
        }
        return "";
    }

    private boolean isPasswordValid() {
        // Only length is checked: at least 6 characters.
        return getPassword().length() >= 6;
    }

    @Override
    protected String getDescription() {
        return a0(R.string.menu_item_login);
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.login_with_phone_description);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.login_with_phone);
    }

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {

        // Despite its name this is the phone field; id 1 is what getPhone reads.
        u_2 emailAction = new u_2.a_2(t())
                .s(a0(R.string.phone_input_hint))
                .m(1)
                .f(true)
                .g(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC)
                .e(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC)
                .d("380")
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

        // Phone is checked before password; the first failure shows a Toast and nothing is sent.
        if (id == 5) {
            if (!isPhoneValid()) {
                Toast.makeText(A(), R.string.incorrect_phone, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPasswordValid()) {
                Toast.makeText(A(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
                return;
            }

            LoginFragment loginFragment = new LoginFragment();

            Bundle args1 = new Bundle();
            // A non-empty PHONE_ARG makes LoginFragment send "phone" and show the phone title.
            args1.putString("PHONE_ARG", getPhone());
            args1.putString("PASSWORD_ARG", getPassword());
            loginFragment.E1(args1);

            androidx.leanback.app.g_2.R1(I(), loginFragment);
        }
    }
}
