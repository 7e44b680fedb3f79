/*
 * Shows a menu of login options and opens the matching screen for the chosen row. onCreateActions
 * lists the rows, and onGuidedActionClicked maps each id to a destination. Google, password and
 * mobile login are guided steps, QR login is a dialog, and SMS login starts the separate
 * AuthActivity.
 */
package ua.lormelor.androidtv.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.auth.AuthActivity;
import ua.lormelor.androidtv.old.R;

/**
 * Five login options. Ids 1010 to 1014 are shared between onCreateActions and
 * onGuidedActionClicked. Display order comes from onCreateActions (SMS first), not from the id values.
 */
public class LoginMethodsStep extends SetupFragment {

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids are long values; the int cast is exact for 1010 to 1014. An id outside these cases
        // matches nothing and the click does nothing.
        switch ((int) action.getId()) {
            case 1011:
                // Each guided step is added through the activity's fragment manager, so it opens
                // on top of this menu.
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), new GoogleLoginStep());
                break;

            case 1012:
                // Unlike the other choices, QR login is not pushed through
                // GuidedStepSupportFragment.add.
                new LoginWithQrFragment().show(requireActivity().getSupportFragmentManager(), null);
                break;

            case 1013:
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), new LoginOptionsFragment());
                break;

            case 1014:
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), new BonjourFragment());
                break;

            case 1010:
                // SMS login leaves the guided steps and starts AuthActivity. This activity is not
                // finished.
                startActivity(new Intent(requireContext(), AuthActivity.class));
                break;
        }
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.login_description);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.menu_item_login);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // hasNext marks each row as leading on to another screen.
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.login_with_sms))
                .hasNext(true)
                .id(1010)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.login_with_google))
                .hasNext(true)
                .id(1011)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.login_with_qr))
                .hasNext(true)
                .id(1012)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.login_with_pass))
                .hasNext(true)
                .id(1013)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getResources().getString(R.string.login_with_mobile))
                .hasNext(true)
                .id(1014)
                .build());
    }
}
