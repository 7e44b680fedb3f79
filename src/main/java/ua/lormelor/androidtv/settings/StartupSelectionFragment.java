package ua.lormelor.androidtv.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import ua.lormelor.androidtv.old.R;

/**
 * Lets the user pick the startup screen and stores the chosen action id as an int preference.
 */
public class StartupSelectionFragment extends SetupFragment {
    @Override
    public void A2(androidx.leanback.widget.u_2 action) {
        super.A2(action);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(t());
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            // Stores the action id, so it must be one of the ids built in t2 (5002 or 5001) for
            // the checkmark to show next time.
            editor.putInt("ua.lormelor.androidtv.settings.startup_screen_pref_key", (int) action.c());
            editor.apply();
        }
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.menu_item_startup_desc);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.menu_item_startup);
    }

    @Override
    public void t2(List<androidx.leanback.widget.u_2> actions, Bundle savedInstanceState) {

        // The default of 5002 means the 5002 option is checked before any choice is saved.
        int value = PreferenceManager.getDefaultSharedPreferences(t()).getInt("ua.lormelor.androidtv.settings.startup_screen_pref_key", 5002);

        androidx.leanback.widget.u_2 action = new androidx.leanback.widget.u_2.a_2(t())
                .m(5002)
                .b(1001)
                .s(a0(R.string.button_startup_video))
                .c(true)
                .t();
        action.L(value == 5002);
        actions.add(action);

        // Any actions the superclass adds land between the two options built here.
        super.t2(actions, savedInstanceState);

        action = new androidx.leanback.widget.u_2.a_2(t())
                .m(5001)
                .b(1001)
                .s(a0(R.string.button_startup_list))
                .c(false)
                .t();
        action.L(value == 5001);
        actions.add(action);
    }


    @Override
    public int F2() {
        return R.style.Theme_Wizard;
    }



}
