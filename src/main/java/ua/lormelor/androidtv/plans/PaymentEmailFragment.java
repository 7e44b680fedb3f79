/*
 * Asks for the address that will receive the payment link, prefilled from the signed-in user, and
 * keeps Send enabled only while the text is a valid email address. Action 1 holds the address in
 * its editable description, and getEmail reads it back. isEmailValid checks it against
 * Patterns.EMAIL_ADDRESS, and updateEmailAction writes the result into action 2 after each edit
 * and once the activity is created. Clicking Send pushes EmailOrderFragment with price, plan and
 * email arguments.
 */
package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import app.channels.SessionManager;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

public class PaymentEmailFragment extends PlanPriceSelectionBaseFragment {

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        if (plan == null || getActivity() == null) {
            super.onCreateActions(actions, savedInstanceState);
            return;
        }

        // An empty or missing user email counts as none, which leaves the field blank.
        String userEmail = null;
        User user = SessionManager.getUser();
        if (user != null && user.email != null && !TextUtils.isEmpty(user.email)) {
            userEmail = user.email;
        }

        actions.add(new GuidedAction.Builder(getActivity())
                .title(getString(R.string.email_input_hint))
                .id(1)
                .description(userEmail)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .build());

        // This enabled state is only the starting value; updateEmailAction recomputes it later.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(2)
                .enabled(isEmailValid())
                .title(getString(R.string.send_button))
                .build());

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Action 1 is the text field. After each edit, the Send action's enabled state is
        // recomputed, and an invalid address is shown as such.
        if (action.getId() == 1) {
            updateEmailAction();
            if (!isEmailValid()) {
                Toast.makeText(getActivity(), R.string.incorrect_email, Toast.LENGTH_LONG).show();
            }
        }
        return super.onGuidedActionEditedAndProceed(action);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Validity is checked again at click time, so Send with an invalid address does nothing
        // even if the row was left enabled.
        if (action.getId() == 2 && isEmailValid()) {

            EmailOrderFragment fragment = new EmailOrderFragment();
            Bundle args = new Bundle();
            args.putInt("price", selectedPrice.getId());
            args.putInt("plan", plan.getId());
            args.putString("email", getEmail());
            fragment.setArguments(args);

            GuidedStepSupportFragment.add(getFragmentManager(), fragment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (plan != null && selectedPrice != null) {
            featuresTextView.setVisibility(View.GONE);

            String period = selectedPrice.getPeriodDisplay() + " за " + (TextUtils.isEmpty(selectedPrice.specialValue) ? selectedPrice.getValue() : selectedPrice.getSpecialValue()) + " " + selectedPrice.getCurrencyDisplay();

            String description = period + "\n\n" + getString(R.string.eula_auth_notice_sub);
            descriptionTextView.setText(description);
        }

        // Called outside the plan check, so Send reflects the prefilled address even when the
        // price line is not written.
        updateEmailAction();
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new PriceSelectionStylist();
    }

    private boolean isEmailValid() {
        String email = getEmail();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String getEmail() {
        String email = "";
        // A missing action or description yields "", which isEmailValid rejects.
        GuidedAction action = findActionById(1);
        if (action != null && action.getDescription() != null) {
            email = action.getDescription().toString();
        }
        return email;
    }

    private void updateEmailAction() {
        GuidedAction action = findActionById(2);
        if (action != null) {
            action.setEnabled(isEmailValid());
            // notifyActionChanged redraws the row at Send's position so the new enabled state
            // becomes visible.
            notifyActionChanged(findActionPositionById(2));
        }
    }
}
