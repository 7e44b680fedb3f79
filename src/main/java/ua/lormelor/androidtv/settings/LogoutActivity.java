/*
 * Adds a LogoutFragment as the root guided step on first creation only; after a recreation the
 * fragment manager restores it instead.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

public class LogoutActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            GuidedStepSupportFragment.addAsRoot(this, new LogoutFragment(), android.R.id.content);
    }
}
