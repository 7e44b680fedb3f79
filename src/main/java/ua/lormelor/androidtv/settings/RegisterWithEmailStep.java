/*
 * Shows a progress screen while it sends the email registration from its arguments to the server.
 * onResume registers the user-updated receiver and calls submitRegistration the first time. A
 * response with a body saves the returned JWT and logs a successful login. Server and network
 * failures go to showError, which logs out, pops this step and shows the reason. Empty arguments
 * just pop back.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;

import app.channels.SessionManager;
import app.connection.AppUtils;
import api.ApiClient;
import logging.DebugLog;

public class RegisterWithEmailStep extends ProgressFragment {

    /**
     * Set once submission starts. It stops onResume from submitting again and limits the user-updated
     * broadcast to a registration in progress.
     */
    boolean registering = false;

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // onResume registers only this action, so it is the only case expected here.
            switch (action) {
                case "lormelor.Broadcast.UserUpdated":
                        if (registering) {
                            finishGuidedStepSupportFragments();
                        }

                    break;
            }
        }
    };

    /**
     * Pops the last back-stack entry, and does nothing once no fragment manager is available.
     */
    private void goBack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void submitRegistration() {
        // Set before the arguments are checked, so a submission that pops back at once is still
        // not retried by a later onResume.
        registering = true;

        String email = null;
        String password = null;
        String passwordConfirmation = null;

        // Missing arguments leave all three values null, and absent keys read as empty. The check
        // below treats null and empty alike.
        if (getArguments() != null) {
            email = getArguments().getString("EMAIL_ADDRESS_ARG", "");
            password = getArguments().getString("PASSWORD_ARG", "");
            passwordConfirmation = getArguments().getString("PASSWORD_CONFIRM_ARG", "");
        }

        // Any empty value pops back to the previous step with no request and no error dialog.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirmation)) {
            goBack();
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("password", password);
        parameters.put("password_confirmation", passwordConfirmation);

        ApiClient.registerWithEmail(parameters, new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                Map<String, String> json = response.body();

                // Retrofit gives a body only for successful responses, and the JWT is saved from
                // its "token" entry.
                if (null != json) {
                    String token = json.get("token");
                    SessionManager.saveJwt(getActivity(), token);

                    DebugLog.debug("token received");

                    Bundle params = new Bundle();
                    params.putString("method", "lormelor");
                    params.putBoolean("success", true);
                    analytics.logEvent("login", params);

                } else {
                    // parse error message
                    try {
                        ResponseBody errorBody = response.errorBody();

                        if (errorBody != null) {
                            DebugLog.debug("Error body %s", errorBody);

                            // Expects an error body like {"errors": {"email": ["..."]}} and shows
                            // the first email message. A body with no "email" array, or with an
                            // empty one, throws JSONException and falls back to the status code
                            // alone.
                            JSONObject errorJson = new JSONObject(errorBody.string());
                            JSONObject errors = errorJson.getJSONObject("errors");
                            Object firstEmailError = errors.getJSONArray("email").get(0);

                            showError(firstEmailError.toString(), response.code());

                        } else {
                            showError(null, response.code());
                        }

                    } catch (IOException | JSONException e) {
                        DebugLog.error(e);
                        e.printStackTrace();

                        showError(null, response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                // A transport failure has no HTTP status, so the message shows code 0.
                showError(null, 0);

                DebugLog.error("Register error: %s", t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(userUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.UserUpdated");

        AppUtils.registerReceiver(getActivity(), userUpdateReceiver, filter);

        // The request goes out only once, even when onResume runs again later.
        if (!registering) {
            submitRegistration();
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.register_with_email);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.dialog_auth);
    }

    public void showError(String errorMessage, int errorCode) {
        // Records the failed login in analytics, then builds the text from the error string and
        // the code in parentheses. When a server message is given, it is added on a new line. Code
        // 422 with a server message gives "<error text> (422)" followed by that message.
        Bundle params = new Bundle();
        params.putString("method", "lormelor");
        params.putBoolean("success", false);
        analytics.logEvent("login", params);

        String message = getString(R.string.register_error_message) + " (" + errorCode + ")";

        if (errorMessage != null) {
            message += "\n" + errorMessage;
        }

        DebugLog.debug("onLoginFailed %s", message);

        // The logout runs on every error path that reaches showError, including a network failure,
        // and before the dialog is shown.
        SessionManager.performLogout(getActivity(), true);

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_title", getString(R.string.register_error_title));
        args.putString("arg_message", message);
        messageDialogFragment.setArguments(args);

        // This step is popped first, and then the message step is added in its place on the back
        // stack.
        goBack();

        // Without getFragmentManager(), the message falls back to a long toast.
        if (getFragmentManager() != null) {
            GuidedStepSupportFragment.add(getFragmentManager(), messageDialogFragment);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
