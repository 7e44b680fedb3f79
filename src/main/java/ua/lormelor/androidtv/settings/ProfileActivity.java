/*
 * Hosts ProfileFragment as the root guided step, passing it the intent extras, and finishes as
 * soon as a user-changed broadcast arrives.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import logging.DebugLog;
import app.connection.AppUtils;

public class ProfileActivity extends FragmentActivity {

    private BroadcastReceiver userChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the user-changed action is handled, which matches the filter registered in
            // onCreate.
            switch (action) {
                case "lormelor.Broadcast.UserChanged":
                    DebugLog.log("USER_CHANGED");
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(getIntent().getExtras());
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);

        // Registered from onCreate to onDestroy, so a user change closes this screen even when it
        // is not in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.UserChanged");
        AppUtils.registerReceiver(this, userChangedReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(userChangedReceiver);
        super.onDestroy();
    }
}
