/*
 * Shows a wait screen while it checks that the saved session can be used on this device, then
 * finishes logging in. On creation it reads the stored profile: with a user and a token it queries
 * the account's devices, otherwise it closes the guided steps. On success the token is saved and
 * refreshed; the steps close if the refresh works, and the profile is cleared and the activity
 * finished if it fails. A device-limit result lists the devices so one can be removed, after which
 * the check runs again. An error either ends the session and reopens login, or shows a generic
 * message and goes back.
 */
package ua.lormelor.androidtv.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Device;
import ua.lormelor.common.models.DevicesResult;
import ua.lormelor.common.models.UserProfile;

import app.channels.DeviceProvider;
import app.channels.SessionManager;
import app.ui.dialogs.AlertDialogBuilder;
import app.ui.dialogs.DeviceListDialog;
import logging.DebugLog;
import api.ApiErrorParser;

public class DeviceCheckFragment extends ProgressFragment {

    /**
     * Copied from the stored profile in onCreate; every device request and the final login use
     * this value.
     */
    private String token;

    @Override
    protected String getTitleText() {
        return getString(R.string.please_wait_title);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.dialog_auth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UserProfile profile = SessionManager.loadUserProfile(activity);
            // Needs both a user and a token; a profile missing either closes all guided steps
            // without any network call.
            if (profile != null && profile.getUser() != null && profile.getJwt() != null) {
                token = profile.getJwt();
                checkDevices();
            }
            else {
                finishGuidedStepSupportFragments();
            }
        }
    }

    private void checkDevices() {
        if (token == null) {
            goBack();
            return;
        }

        // Passes this fragment's lifecycle to DeviceProvider and sends each result to
        // handleDevicesResult.
        DeviceProvider.observeDevicesWithToken(token, getLifecycle(), result -> {
            return handleDevicesResult(result);
        });
    }

    /**
     * Returns null where a Kotlin Unit is expected so it can serve as a callback result. Running
     * the check again after each removal lets the user remove devices one at a time until the
     * result is no longer Limit.
     */
    private Unit retryCheck() {
        checkDevices();
        return null;
    }

    /**
     * Each result type leads to exactly one outcome; any other type falls through, and the wait
     * screen stays up.
     */
    private Unit handleDevicesResult(DevicesResult result) {
        if (result instanceof DevicesResult.Success) {
            DebugLog.log("checkDevices Success");
            // We can safely continue loginWithToken
            loginWithToken();
        }
        else if (result instanceof DevicesResult.Limit) {
            DebugLog.log("checkDevices Limit");
            // Show DeviceList dialog so the user can cleanup
            DeviceListDialog dialog = new DeviceListDialog(requireContext(), ((DevicesResult.Limit) result).getDevices(), device -> {
                removeDevice(device);
                return null;
            });

            // Cancelling the device list pops this step and returns to the previous one.
            dialog.setOnCancelListener(this::onDialogCancel);

            dialog.show();
        }
        else if (result instanceof DevicesResult.Error) {
            if (ApiErrorParser.isSessionExpired(((DevicesResult.Error) result).getCode())) {
                // The profile is cleared before the dialog appears, so it is gone whatever the
                // user then does with the dialog.
                SessionManager.clearUserProfile(requireContext());

                // Dismissing this dialog finishes the activity and opens LogInActivity for a fresh
                // login.
                new AlertDialogBuilder(requireContext())
                        .setMessage(R.string.session_expired)
                        .addButton(R.string.button_ok, null)
                        .show()
                        .setOnDismissListener(this::onSessionExpired);
            }
            else {
                // Any other error only goes back one step and keeps the stored profile.
                new AlertDialogBuilder(requireContext())
                        .setMessage(R.string.some_api_error)
                        .addButton(R.string.button_ok, null)
                        .show()
                        .setOnDismissListener(this::onDialogCancel);
            }
        }

        return null;
    }

    private Unit removeDevice(Device device) {
        // The callback fires after the removal and runs the device check again with the same
        // token.
        DeviceProvider.removeDeviceWithToken(token, getLifecycle(), device.getUuid(), () -> {
            return retryCheck();
        });

        return null;
    }

    private void onDialogCancel(DialogInterface dialogInterface) {
        goBack();
    }

    private void onSessionExpired(DialogInterface dialogInterface) {
        requireActivity().finish();
        startActivity(new Intent(requireActivity(), LogInActivity.class));
    }

    private void loginWithToken() {
        if (token != null) {
            DebugLog.log("login");

            // Stores the token before asking for a refresh; the callback below decides the
            // outcome.
            SessionManager.saveJwt(null, token);
            SessionManager.refreshTokenWithCallback(getActivity(), new SessionManager.TokenCallback() {

                @Override
                public void onTokenRefreshFailed() {
                    DebugLog.log("onTokenRefreshFailed");
                    // A failed refresh wipes the stored profile and closes the whole activity, not
                    // just the guided steps.
                    SessionManager.clearUserProfile(requireContext());

                    requireActivity().finish();
                }

                @Override
                public void onTokenRefreshed() {
                    DebugLog.log("onTokenRefreshed");
                    finishGuidedStepSupportFragments();
                }

            });
        }
    }

    private void goBack() {
        // getFragmentManager returns null once the fragment is detached, and the pop is skipped in
        // that case.
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack();
    }
}
