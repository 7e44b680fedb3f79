/*
 * Starts the login flow: ProfileSelectionStep when a stored user and token exist, otherwise
 * LoginMethodsStep, each given the intent extras. The activity finishes on any user-changed
 * broadcast and ignores back presses while a ProgressFragment step is showing.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.channels.SessionManager;
import app.connection.AppUtils;
import ua.lormelor.common.models.UserProfile;

public class LogInActivity extends FragmentActivity {

    private BroadcastReceiver userChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Ignoring back while a ProgressFragment such as DeviceCheckFragment is current keeps a
        // running check from being abandoned midway.
        GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        if (fragment instanceof ProgressFragment) {
            return;
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserProfile profile = SessionManager.loadUserProfile(this);
        if (profile != null && profile.getUser() != null && profile.getJwt() != null) {
            ProfileSelectionStep fragment = new ProfileSelectionStep();
            fragment.setArguments(getIntent().getExtras());
            GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
        }
        else {
            LoginMethodsStep fragment = new LoginMethodsStep();
            fragment.setArguments(getIntent().getExtras());
            GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
        }

        // The receiver stays registered from onCreate to onDestroy, so a user change finishes the
        // activity even while it is in the background.
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.UserChanged");
        AppUtils.registerReceiver(this, userChangedReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        try {
            // Any failure while unregistering is printed and ignored so that destruction can
            // continue.
            unregisterReceiver(userChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
