/*
 * Collects an email address, a password and its confirmation on a guided step and, when all three
 * pass the checks, pushes RegisterWithEmailStep with them as arguments. onCreateActions builds
 * three editable rows and a register button. The getters read each row's edited description back
 * by id. onGuidedActionClicked runs the checks in a fixed order and shows a long toast for the
 * first one that fails. Nothing is sent to a server from this class; the next step does the
 * submission.
 */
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
 * Fields use ids 1, 2 and 3, and the register button uses id 5. The getters and onGuidedActionClicked look rows up by
 * these ids, so they must stay in sync with onCreateActions.
 */
public class EmailRegistrationStep extends SetupFragment {

    /**
     * True only for a non-empty string that the platform email pattern matches in full. An empty
     * field short-circuits before the matcher runs.
     */
    private boolean isEmailValid() {
        String email = getEmail();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String getEmail() {
        // Reads the text typed into the row with id 1. A missing row and a null description both
        // give an empty string, so callers never have to handle null.
        GuidedAction action = findActionById(1);

        if (action == null || action.getDescription() == null) {
            return "";
        }

        return action.getDescription().toString();
    }

    private String getPassword() {
        // Same lookup as getEmail, against the password row, id 2.
        GuidedAction action = findActionById(2);

        if (action == null || action.getDescription() == null) {
            return "";
        }

        return action.getDescription().toString();
    }

    private String getPasswordConfirmation() {
        // Reads the confirmation row, id 3, with the same empty-string fallback.
        GuidedAction action = findActionById(3);

        if (action == null || action.getDescription() == null) {
            return "";
        }

        return action.getDescription().toString();
    }

    private boolean passwordsMatch() {
        // Exact, case-sensitive comparison. Two empty fields would count as a match, but
        // isPasswordLongEnough runs first and rejects them.
        return getPasswordConfirmation().equals(getPassword());
    }

    private boolean isPasswordLongEnough() {
        // Counts UTF-16 chars: "abc12" has 5 and fails, "abc123" has 6 and passes.
        return getPassword().length() >= 6;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only the register button acts; clicks on the text rows are ignored. The click is also
        // dropped when there is no fragment manager to add the next step to.
        if (action.getId() == 5 && getFragmentManager() != null) {
            // The order is email, then length, then match, and each failure returns at once, so
            // one click shows at most one toast. A valid email with "abc123" and "abc124" passes
            // the first two checks and shows the confirmation message.
            if (!isEmailValid()) {
                Toast.makeText(getContext(), R.string.incorrect_email, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPasswordLongEnough()) {
                Toast.makeText(getContext(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
                return;
            }

            if (!passwordsMatch()) {
                Toast.makeText(getContext(), R.string.incorrect_password_confirmatin, Toast.LENGTH_LONG).show();
                return;
            }

            RegisterWithEmailStep fragment = new RegisterWithEmailStep();
            Bundle args = new Bundle();
            // RegisterWithEmailStep reads these key names in submitRegistration. If only one side
            // is renamed, that step gets an empty value and pops straight back.
            args.putString("EMAIL_ADDRESS_ARG", getEmail());
            args.putString("PASSWORD_ARG", getPassword());
            args.putString("PASSWORD_CONFIRM_ARG", getPasswordConfirmation());
            fragment.setArguments(args);

            GuidedStepSupportFragment.add(getFragmentManager(), fragment);
        }
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.register_with_email_description);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.register_with_email);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // This row uses the email-address input variation both for display and while editing.
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getString(R.string.email_input_hint))
                .id(1)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getString(R.string.password_input_hint))
                .id(2)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getString(R.string.password_confirm_input_hint))
                .id(3)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .build());

        // Id 5 is the only id that onGuidedActionClicked responds to.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(5)
                .title(getString(R.string.register_button))
                .build());
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Wizard_Setup;
    }
}
