/*
 * Lets the user pick one of two startup screen options, shown as a radio group, and saves the
 * choice in the default shared preferences under the startup screen key. The stored value is the
 * chosen action's id, 5002 or 5001. onCreateActions reads it back to check the matching option,
 * and 5002 is checked when nothing is stored yet.
 */
package ua.lormelor.androidtv.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.leanback.widget.GuidedAction;

import java.util.List;

import ua.lormelor.androidtv.old.R;

public class StartupSelectionFragment extends SetupFragment {
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stores the action id, so it must be one of the ids built in onCreateActions (5002 or 5001) for
            // the checkmark to show next time.
            editor.putInt("ua.lormelor.androidtv.settings.startup_screen_pref_key", (int) action.getId());
            // apply() writes in the background, so the click returns without waiting for the disk.
            editor.apply();
        }
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.menu_item_startup_desc);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.menu_item_startup);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        int startupScreen = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ua.lormelor.androidtv.settings.startup_screen_pref_key", 5002);

        // Both actions share check set 1001, so checking one unchecks the other.
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(5002)
                .checkSetId(1001)
                .title(getString(R.string.button_startup_video))
                .checked(true)
                .build();
        // The stored value overrides the builder's checked(true).
        action.setChecked(startupScreen == 5002);
        actions.add(action);

        // Whatever the superclass adds lands between the two options.
        super.onCreateActions(actions, savedInstanceState);

        action = new GuidedAction.Builder(getActivity())
                .id(5001)
                .checkSetId(1001)
                .title(getString(R.string.button_startup_list))
                .checked(false)
                .build();
        action.setChecked(startupScreen == 5001);
        actions.add(action);
    }


    @Override
    public int onProvideTheme() {
        return R.style.Theme_Wizard;
    }



}
