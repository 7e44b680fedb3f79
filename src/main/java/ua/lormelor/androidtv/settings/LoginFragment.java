/*
 * Runs the actual sign-in with the phone or email and the password passed in its arguments.
 * onResume registers a receiver for the user-updated broadcast and starts the login once. A
 * returned token is used to fetch the device list, and that result either saves a JWT, opens a
 * dialog to free a device slot, or reports an error. The step pops itself off the back stack when
 * arguments are missing, when the device dialog is cancelled, or when an error is shown through
 * showLoginError, which also logs the failure and calls SessionManager.performLogout.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kotlin.Unit;
import api.ApiClient;
import api.ApiErrorParser;
import app.channels.DeviceProvider;
import app.channels.SessionManager;
import app.ui.dialogs.DeviceListDialog;
import app.connection.AppUtils;
import logging.DebugLog;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.ApiError;
import ua.lormelor.common.models.Device;
import ua.lormelor.common.models.DevicesResult;

public class LoginFragment extends ProgressFragment {
    /**
     * onResume starts a login only while this is false, so running onResume again sends no second
     * request; the user-updated receiver also acts only once this is true.
     */
    boolean loginStarted = false;

    /**
     * Returns null as the Unit value that the callback lambdas pass back. The fetch itself runs
     * through DeviceProvider.
     */
    private Unit retryFetchDevices(String accessToken) {
        fetchDevices(accessToken);
        return null;
    }

    /**
     * Removes the chosen device by its uuid and, once that call completes, fetches the list again,
     * so a list that is still full brings the dialog back.
     */
    private Unit removeDeviceAndRetry(String accessToken, Device device) {
        DeviceProvider.removeDeviceWithToken(accessToken, getLifecycle(), device.getUuid(),  () -> {
            return retryFetchDevices(accessToken);
        });

        return null;
    }

    /**
     * Backing out of the device dialog leaves the login unfinished, so this step is popped.
     */
    private void onDeviceDialogCancelled(DialogInterface deviceDialog) {
        dismissLogin();
    }

    /**
     * Only Success saves a JWT and only Limit opens the dialog; an error is shown as a failed login.
     */
    private Unit handleDevicesResult(String accessToken,  DevicesResult result) {
        if (result instanceof DevicesResult.Success) {
            SessionManager.saveJwt(requireContext(), ((DevicesResult.Success) result).getToken());
        }

        else if (result instanceof DevicesResult.Limit) {
            // Device limit reached: let the user remove a device and try again
            var devices = ((DevicesResult.Limit) result).getDevices();

            DeviceListDialog deviceDialog = new DeviceListDialog(requireContext(), devices, (Device device) -> {
                return removeDeviceAndRetry(accessToken, device);
            });
            deviceDialog.setOnCancelListener(this::onDeviceDialogCancelled);

            deviceDialog.show();
        }

        else if (result instanceof DevicesResult.Error) {
            showLoginError(null);
        }

        return null;
    }

    private void dismissLogin() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void fetchDevices(String accessToken) {
        // The token is captured in the lambda, so a retry started from the device dialog reuses
        // it. This fragment's lifecycle is passed along with the token.
        DeviceProvider.observeDevicesWithToken(accessToken, getLifecycle(), (result) -> handleDevicesResult(accessToken, result));
    }

    private void startLogin() {
        // The flag is set before any check, so even an attempt dismissed for missing arguments is
        // not retried on the next onResume.
        loginStarted = true;

        String phoneNumber = getArguments().getString("PHONE_ARG", "");
        String emailAddress = getArguments().getString("EMAIL_ADDRESS_ARG", "");
        String password = getArguments().getString("PASSWORD_ARG", "");

        // Missing credentials close the step without a request or a message. A request needs a
        // phone or an email, plus a password.
        if ((TextUtils.isEmpty(emailAddress) && TextUtils.isEmpty(phoneNumber)) || TextUtils.isEmpty(password)) {
            dismissLogin();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // A non-empty phone wins, so arguments that hold both a phone and an email send only
        // "phone".
        if (phoneNumber.length() > 0) {
            params.put("phone", phoneNumber);
        } else {
            params.put("email", emailAddress);
        }
        params.put("password", password);

        ApiClient.login(params, new Callback<Map<String, String>>() {
            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                showLoginError(null);
                DebugLog.error("Login error: %s", t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                Map<String, String> responseBody = response.body();

                // Retrofit leaves body() null for an unsuccessful response, so that case is handed
                // to ApiErrorParser and shown with its message and status.
                if (responseBody != null) {
                    String accessToken = responseBody.get("token");
                    // The success event is logged as soon as a token arrives, before the device
                    // check answers. A later device error then logs a failed event as well,
                    // through showLoginError.
                    fetchDevices(accessToken);

                    DebugLog.debug("token received");
                    Bundle bundle = new Bundle();
                    bundle.putString("method", "lormelor");
                    bundle.putBoolean("success", true);
                    analytics.logEvent("login", bundle);
                } else {
                    ApiError error = ApiErrorParser.parse(response);
                    showLoginError(error);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stays paired with the registration in onResume, which runs again on every resume.
        getActivity().unregisterReceiver(userUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lormelor.Broadcast.UserUpdated");
        AppUtils.registerReceiver(getActivity(), userUpdatedReceiver, intentFilter);

        if (!loginStarted) {
            startLogin();
        }
    }

    private BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "lormelor.Broadcast.UserUpdated":
                    DebugLog.debug("USER_UPDATED; authStarted %s", loginStarted);
                    // A broadcast received before startLogin has set the flag is ignored. After
                    // that it calls finishGuidedStepSupportFragments.
                    if (loginStarted) {
                        finishGuidedStepSupportFragments();
                    }
                    break;
            }
        }
    };

    @Override
    protected String getTitleText() {
        // Uses the same PHONE_ARG test as startLogin, so the title matches the credential type
        // actually sent.
        String phoneNumber = getArguments().getString("PHONE_ARG", "");
        if (phoneNumber.length() > 0) {
            return getString(R.string.login_with_phone);
        } else {
            return getString(R.string.login_with_email);
        }
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.dialog_auth);
    }

    /**
     * Accepts either a parsed ApiError or null. The failed event is logged and logout is performed
     * before any dialog or toast appears.
     */
    public void showLoginError(ApiError error) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "lormelor");
        bundle.putBoolean("success", false);
        analytics.logEvent("login", bundle);

        SessionManager.performLogout(getActivity(), true);

        String errorString = getString(R.string.login_failed_title);
        // Without an ApiError (network or device check failure) the generic title is the message;
        // otherwise message and status, e.g. "Invalid credentials (422)".
        if (error != null) {
            errorString = error.getMessage() + " (" + error.getStatus() + ")";
        }

        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_title", getString(R.string.login_failed_title));
        args.putString("arg_message", errorString);
        fragment.setArguments(args);

        dismissLogin();
        // When getFragmentManager() is null the dialog is not shown and the same text goes to a Toast.
        if (getFragmentManager() != null){
            GuidedStepSupportFragment.add(getFragmentManager(), fragment);
        } else {
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
        }
    }
}
