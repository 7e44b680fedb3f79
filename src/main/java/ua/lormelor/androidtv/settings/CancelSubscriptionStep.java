/*
 * Shows a wait screen while asking the server to cancel one subscription from the current user's
 * list, picked by the id in the arguments. onStart registers a receiver for the user-updated
 * broadcast and then sends the request once. A 200 reply refreshes the session's user, and a
 * user-updated broadcast that arrives after the request restarts ManageSubscriptionActivity and
 * finishes the current activity. Server errors and network failures show a toast and pop this
 * step, while a missing id, user or subscription pops it silently. The requestSent flag is shared
 * by onStart, the request and the receiver.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.ApiError;
import ua.lormelor.common.models.User;
import ua.lormelor.common.models.plans.Subscription;

import logging.DebugLog;

import api.ApiClient;
import api.ApiErrorParser;

import app.channels.SessionManager;
import app.connection.AppUtils;

public class CancelSubscriptionStep extends ProgressFragment {

    private void hideProgress() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Falls back to the generic error text for a null or empty message, shows it as a long toast,
     * then pops this step.
     */
    private void showError(String error) {
        // Nothing to show on once the user has left this step.
        if (getActivity() == null) {
            return;
        }
        if (error == null || error.length() == 0) {
            error = getString(R.string.some_api_error);
        }
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        hideProgress();
    }

    /**
     * Set before the request, so onStart does not send it again and the receiver only acts after this
     * step has sent one.
     */
    private boolean requestSent = false;

    private void requestCancellation() {
        // Set before any check, so an early exit also counts as sent and onStart will not try
        // again on this instance.
        requestSent = true;
        // The long argument is narrowed to int to match findSubscriptionById. A missing key gives
        // 0, and any id below 1 closes the step without a request.
        int subscriptionId = (int) getArguments().getLong("subscription_id", 0);
        if (subscriptionId < 1) {
            hideProgress();
            return;
        }
        User user = SessionManager.getUser();
        if (user == null) {
            hideProgress();
            return;
        }

        // Looked up in the current user's list. If the id is not found, no request is sent and the
        // step closes.
        Subscription subscription = user.findSubscriptionById(subscriptionId);
        if (subscription != null) {
            // The user may leave this step before the answer; the refresh needs a context that stays.
            final Context context = requireContext().getApplicationContext();
            ApiClient.cancelSubscription(subscription.getId(), new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Only status 200 counts as success. Any other code goes to the error path,
                    // which shows the server message parsed from the response.
                    if (response.code() == 200) {
                        DebugLog.log("onNegative true");
                        // Success does not close the step. It waits for the user-updated broadcast
                        // that cancelResultReceiver handles.
                        SessionManager.updateUser(context);
                    } else {
                        ApiError apiError = ApiErrorParser.parse(response);
                        showError(apiError.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    DebugLog.log("onNegative false");
                    // A null message makes showError use the generic error text.
                    showError(null);
                }
            });
        } else {
            hideProgress();
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.please_wait_title);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.dialog_auth);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lormelor.Broadcast.UserUpdated");
        // Registered before the request is sent, so a user update that follows the reply can reach
        // the receiver while the step is started.
        AppUtils.registerReceiver(getActivity(), cancelResultReceiver, intentFilter);
        if (!requestSent) {
            requestCancellation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver listens only between onStart and
        // onStop.
        getActivity().unregisterReceiver(cancelResultReceiver);
    }

    private BroadcastReceiver cancelResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "lormelor.Broadcast.UserUpdated":
                    // User updates are ignored unless this step has already sent its request.
                    if (requestSent) {
                        Intent manageIntent = new Intent(getActivity(), ManageSubscriptionActivity.class);
                        // CLEAR_TOP removes the activities above an existing
                        // ManageSubscriptionActivity in the task, so that activity is reused
                        // rather than stacked again.
                        manageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(manageIntent);
                        getActivity().finish();
                        // finish() does not close the activity at once, so it can still serve as
                        // the toast's context here.
                        Toast.makeText(getActivity(), getString(R.string.autorenew_canceled), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };
}
