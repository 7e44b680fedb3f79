/*
 * Shows a progress dialog, asks SessionManager to update the user, and waits for the user-updated
 * broadcast before showing SubscriptionsFragment with the intent extras. The receiver is
 * registered once in onCreate and removed in onDestroy.
 */
package ua.lormelor.androidtv.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.channels.SessionManager;
import app.connection.AppUtils;

public class ManageSubscriptionActivity extends FragmentActivity {

    ProgressDialog progressDialog;

    private BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each user-updated broadcast that arrives dismisses the dialog and installs a
            // SubscriptionsFragment as the root step.
            progressDialog.dismiss();

            SubscriptionsFragment fragment = new SubscriptionsFragment();
            fragment.setArguments(getIntent().getExtras());
            GuidedStepSupportFragment.addAsRoot(ManageSubscriptionActivity.this, fragment, android.R.id.content);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = ProgressDialog.show(this, "", null);

        SessionManager.updateUser(this);

        IntentFilter filter = new IntentFilter("lormelor.Broadcast.UserUpdated");
        AppUtils.registerReceiver(this, userUpdatedReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // A dialog that is still showing is dismissed so it does not stay attached to a destroyed
        // window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        unregisterReceiver(userUpdatedReceiver);
        super.onDestroy();
    }
}
