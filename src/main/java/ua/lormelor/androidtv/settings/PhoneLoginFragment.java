/*
 * Collects a phone number and password, validates them locally and passes them to a new
 * LoginFragment under PHONE_ARG and PASSWORD_ARG. The phone row starts prefilled with "380". The
 * getters read the row descriptions back by id, so the ids in onCreateActions and in the getters
 * must match. The login row (id 5) runs the phone check, then the password check, and shows a
 * toast for the first one that fails.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Toast;

import java.util.List;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import ua.lormelor.androidtv.old.R;

public class PhoneLoginFragment extends SetupFragment {

    /**
     * The phone must be exactly 12 characters after spaces are removed and must match
     * Patterns.PHONE. The prefilled "380" counts toward the 12, so "380 12 345 6789" becomes
     * twelve characters and passes the length test.
     */
    public boolean isPhoneValid() {
        String phone = getPhone();
        return phone.length() == 12 && Patterns.PHONE.matcher(phone).matches();
    }

    private String getPhone() {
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

    /**
     * Same six-character minimum as the email screen, applied to the raw text with spaces kept.
     */
    private boolean isPasswordValid() {
        return getPassword().length() >= 6;
    }

    @Override
    protected String getDescription() {
        return getString(R.string.menu_item_login);
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.login_with_phone_description);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.login_with_phone);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // Id 1 is what getPhone reads.
        GuidedAction phoneAction = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.phone_input_hint))
                .id(1)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC)
                .descriptionEditInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC)
                .description("380")
                .build();

        actions.add(phoneAction);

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
            if (!isPhoneValid()) {
                Toast.makeText(getContext(), R.string.incorrect_phone, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPasswordValid()) {
                Toast.makeText(getContext(), R.string.incorrect_password, Toast.LENGTH_LONG).show();
                return;
            }

            // Passes the phone with spaces removed and the password as typed, both of which have
            // just passed the checks above.
            LoginFragment loginFragment = new LoginFragment();

            Bundle args = new Bundle();
            args.putString("PHONE_ARG", getPhone());
            args.putString("PASSWORD_ARG", getPassword());
            loginFragment.setArguments(args);

            // isPhoneValid guarantees a non-empty PHONE_ARG here, so the added LoginFragment sends
            // "phone" rather than "email".
            GuidedStepSupportFragment.add(getFragmentManager(), loginFragment);
        }
    }
}
