package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.old.R;

/**
 * Same validation flow as the email step, but the values go to RegisterVerifyPhoneFragment. Row
 * ids 1, 2, 3 and button id 5 must stay in sync between t2 and the getters.
 */
public class PhoneRegistrationStep extends SetupFragment {

    private String getPhone() {
        GuidedAction action = Y1(1);

        if (action == null || action.l() == null) {
            return "";
        }

        return action.l().toString();
    }

    private String getPassword() {
        GuidedAction action = Y1(2);

        if (action == null || action.l() == null) {
            return "";
        }

        return action.l().toString();
    }

    private String getPasswordConfirmation() {
        GuidedAction action = Y1(3);

        if (action == null || action.l() == null) {
            return "";
        }

        return action.l().toString();
    }

    private boolean passwordsMatch() {
        return getPasswordConfirmation().equals(getPassword());
    }

    private boolean isPasswordLongEnough() {
        return getPassword().length() >= 6;
    }

    @Override
    public void A2(GuidedAction action) {
        long id = action.c();

        // Only the register button (id 5) is acted on. Other ids are ignored.
        if (id == 5 && I() != null) {

            // Checks run in order: phone, length, then match. The first failure stops with one
            // toast.
            if (!isPhoneValid()) {
                Toast.makeText(A(), R.string.incorrect_phone, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPasswordLongEnough()) {
                Toast.makeText(A(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
                return;
            }

            if (!passwordsMatch()) {
                Toast.makeText(A(), R.string.incorrect_password_confirmatin, Toast.LENGTH_LONG).show();
                return;
            }

            RegisterVerifyPhoneFragment registerVerifyPhoneFragment = new RegisterVerifyPhoneFragment();
            Bundle args = new Bundle();
            // Key names must match what RegisterVerifyPhoneFragment reads.
            args.putString("PHONE_ARG", getPhone());
            args.putString("PASSWORD_ARG", getPassword());
            args.putString("PASSWORD_CONFIRM_ARG", getPasswordConfirmation());
            registerVerifyPhoneFragment.E1(args);
            GuidedStepSupportFragment.R1(I(), registerVerifyPhoneFragment);
        }
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.register_with_email_description);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.register_with_phone);
    }

    /**
     * Requires exactly 12 characters that also match Patterns.PHONE. "380" followed by nine digits
     * passes the length check. The same number with a leading "+" is 13 characters and fails.
     */
    public boolean isPhoneValid() {
        String phone = getPhone();
        boolean lengthIsCorrect = phone.length() == 12;

        return lengthIsCorrect && Patterns.PHONE.matcher(phone).matches();
    }

    @Override
    public void t2(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(t())
                .s(a0(R.string.phone_input_hint))
                .m(1)
                .f(true)
                .g(195)
                .e(195)
                .d("380")
                .t());

        actions.add(new GuidedAction.Builder(t())
                .s(a0(R.string.password_input_hint))
                .m(2)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .t());

        actions.add(new GuidedAction.Builder(t())
                .s(a0(R.string.password_confirm_input_hint))
                .m(3)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .t());

        actions.add(new GuidedAction.Builder(t())
                .m(5)
                .s(a0(R.string.register_button))
                .t());
    }

    @Override
    public int F2() {
        return R.style.Theme_Wizard_Setup;
    }
}
