/*
 * Placeholder so that the main screen compiles before issue 8 brings the real file of the first
 * commit into the build. Delete this file when that file's exclude line leaves pom.xml.
 */
package ua.lormelor.androidtv.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

/** The two static members of the real ParentActivity.kt that the main screen calls, as they are there. */
public class ParentActivity extends FragmentActivity {
    public static boolean consumeAgeFlag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean flag = preferences.getBoolean("lormelor.parent_age_key", true);
        if (flag) preferences.edit().putBoolean("lormelor.parent_age_key", false).apply();
        return flag;
    }

    public static String getStoredPin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lormelor.parent_pin_key", "");
    }
}
