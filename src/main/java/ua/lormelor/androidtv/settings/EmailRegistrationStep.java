package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.old.R;

/**
 * Fields use ids 1, 2 and 3, and the register button uses id 5. The getters and A2 look rows up by
 * these ids, so they must stay in sync with t2.
 */
public class EmailRegistrationStep extends SetupFragment {

    private boolean isEmailValid() {
        String email = getEmail();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A missing row or empty field returns "", so the checks never see null.
     */
    private String getEmail() {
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
        // Exact, case-sensitive comparison. Two empty strings would match, but the length check
        // runs first and rejects an empty password.
        return getPasswordConfirmation().equals(getPassword());
    }

    private boolean isPasswordLongEnough() {
        // At least 6 characters: "abcde" fails and "abcdef" passes.
        return getPassword().length() >= 6;
    }

    @Override
    public void A2(GuidedAction action) {
        // Checks run in order: email, length, then match. The first failure shows its toast and
        // stops, so only one message appears at a time.
        if (action.c() == 5 && I() != null) {
            if (!isEmailValid()) {
                Toast.makeText(A(), R.string.incorrect_email, Toast.LENGTH_LONG).show();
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

            RegisterWithEmailStep fragment = new RegisterWithEmailStep();
            Bundle args = new Bundle();
            // These keys are read back by RegisterWithEmailStep.submitRegistration.
            args.putString("EMAIL_ADDRESS_ARG", getEmail());
            args.putString("PASSWORD_ARG", getPassword());
            args.putString("PASSWORD_CONFIRM_ARG", getPasswordConfirmation());
            fragment.E1(args);

            GuidedStepSupportFragment.R1(I(), fragment);
        }
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.register_with_email_description);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.register_with_email);
    }

    @Override
    public void t2(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(t())
                .s(a0(R.string.email_input_hint))
                .m(1)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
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
