/*
 * Collects a phone number, a password and its confirmation, checks them, and pushes
 * RegisterVerifyPhoneFragment with the three values as arguments. onCreateActions builds the rows,
 * and the getters read each row's edited text by id. onGuidedActionClicked runs the phone check,
 * then the length check, then the match check, and shows a long toast for the first one that
 * fails.
 */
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
 * ids 1, 2, 3 and button id 5 must stay in sync between onCreateActions and the getters.
 */
public class PhoneRegistrationStep extends SetupFragment {

    private String getPhone() {
        // Returns the phone row's text, or an empty string when the row or its description is
        // missing. The row starts as "380", so an untouched field returns that text.
        GuidedAction action = findActionById(1);

        if (action == null || action.getDescription() == null) {
            return "";
        }

        return action.getDescription().toString();
    }

    private String getPassword() {
        // Password row, id 2, with the same empty-string fallback.
        GuidedAction action = findActionById(2);

        if (action == null || action.getDescription() == null) {
            return "";
        }

        return action.getDescription().toString();
    }

    private String getPasswordConfirmation() {
        // Confirmation row, id 3, with the same empty-string fallback.
        GuidedAction action = findActionById(3);

        if (action == null || action.getDescription() == null) {
            return "";
        }

        return action.getDescription().toString();
    }

    private boolean passwordsMatch() {
        // Case-sensitive equality. isPasswordLongEnough runs first, so two empty fields never
        // reach this check.
        return getPasswordConfirmation().equals(getPassword());
    }

    private boolean isPasswordLongEnough() {
        // Needs at least 6 chars: "12345" fails, "123456" passes.
        return getPassword().length() >= 6;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();

        // Clicks on other rows are ignored. So is the button when there is no fragment manager to
        // add the next step to.
        if (id == 5 && getFragmentManager() != null) {

            // Only the first failing check shows its toast, because each failure returns at once.
            if (!isPhoneValid()) {
                Toast.makeText(getContext(), R.string.incorrect_phone, Toast.LENGTH_LONG).show();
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

            RegisterVerifyPhoneFragment registerVerifyPhoneFragment = new RegisterVerifyPhoneFragment();
            Bundle args = new Bundle();
            // Values are passed exactly as typed, with no trimming or reformatting.
            args.putString("PHONE_ARG", getPhone());
            args.putString("PASSWORD_ARG", getPassword());
            args.putString("PASSWORD_CONFIRM_ARG", getPasswordConfirmation());
            registerVerifyPhoneFragment.setArguments(args);
            GuidedStepSupportFragment.add(getFragmentManager(), registerVerifyPhoneFragment);
        }
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.register_with_email_description);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.register_with_phone);
    }

    /**
     * Requires exactly 12 characters and a full match of the platform phone pattern.
     */
    public boolean isPhoneValid() {
        String phone = getPhone();
        // With the prefilled "380", nine more digits make 12 and pass the length test. A leading
        // "+" or an added space or dash pushes the length to 13 or more and fails.
        boolean lengthIsCorrect = phone.length() == 12;

        return lengthIsCorrect && Patterns.PHONE.matcher(phone).matches();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The phone row uses the phone input class both for display and while editing.
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getString(R.string.phone_input_hint))
                .id(1)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC)
                .descriptionEditInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC)
                .description("380")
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
