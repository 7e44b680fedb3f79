/*
 * Collects an email address and password on a guided step screen and checks them locally. When
 * both pass, it hands them to a new LoginFragment that is added to the fragment manager. The two
 * editable rows hold the typed text in their descriptions, and the getters read that text back
 * through findActionById. The login row runs the checks in onGuidedActionClicked, email first, so
 * a bad email is reported even when the password is also bad. Nothing is sent to the server from
 * this screen.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import java.util.List;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import ua.lormelor.androidtv.old.R;

public class EmailLoginFragment extends SetupFragment {
    private boolean isEmailValid() {
        String email = getEmail();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns "" when the row or its description is missing, so callers need no null checks.
     */
    private String getEmail() {
        GuidedAction action = findActionById(1);
        if (action != null && action.getDescription() != null) {
            return action.getDescription().toString().replace(" ", "");
        }
        return "";
    }

    private String getPassword() {
        GuidedAction action = findActionById(2);
        if (action != null && action.getDescription() != null) {
            return action.getDescription().toString();
        }
        return "";
    }

    private boolean isPasswordValid() {
        // Only the length counts, so any six or more characters pass, spaces included, because
        // getPassword does not strip them.
        return getPassword().length() >= 6;
    }

    @Override
    protected String getDescription() {
        return getString(R.string.menu_item_login);
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.login_with_email_description);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.login_with_email);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // Ids 1, 2 and 5 are the ones getEmail, getPassword and onGuidedActionClicked look up; a change here must be
        // made there too.
        GuidedAction emailAction = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.email_input_hint))
                .id(1)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .build();

        actions.add(emailAction);

        GuidedAction pwdAction = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.password_input_hint))
                .id(2)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .build();

        actions.add(pwdAction);

        GuidedAction actionLogin = new GuidedAction.Builder(getActivity())
                .id(5)
                .title(getString(R.string.login_button))
                .build();

        actions.add(actionLogin);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();

        if (id == 5) {
            if (!isEmailValid()) {
                Toast.makeText(getContext(), R.string.incorrect_email, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPasswordValid()) {
                Toast.makeText(getContext(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
                return;
            }

            // The bundle keys are the ones LoginFragment reads. The email goes in with spaces
            // removed, which is the same value that passed isEmailValid.
            LoginFragment loginFragment = new LoginFragment();

            Bundle args = new Bundle();
            args.putString("EMAIL_ADDRESS_ARG", getEmail());
            args.putString("PASSWORD_ARG", getPassword());
            loginFragment.setArguments(args);

            GuidedStepSupportFragment.add(getFragmentManager(), loginFragment);
        }
    }
}
