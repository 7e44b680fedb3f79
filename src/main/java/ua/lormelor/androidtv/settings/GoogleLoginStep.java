/*
 * Signs the user in with a Google account and turns that sign-in into a server session through a
 * chain of asynchronous steps. onCreate configures the Google client and onStart launches the
 * account picker. onActivityResult passes the Google ID token to Firebase. fetchFirebaseToken gets
 * a fresh Firebase token, registerWithServer exchanges it for a server token, and checkDeviceLimit
 * decides whether the JWT is saved or a device must first be removed. Each failure branch goes
 * through showLoginError, which reports an error code naming the stage. A user-updated broadcast
 * received while signingIn is set closes the whole guided flow.
 */
package ua.lormelor.androidtv.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Device;
import ua.lormelor.common.models.DevicesResult;

import app.channels.DeviceProvider;
import app.channels.SessionManager;
import api.ApiClient;
import app.ui.dialogs.DeviceListDialog;
import app.connection.AppUtils;
import logging.DebugLog;

public class GoogleLoginStep extends ProgressFragment {

    /**
     * Set by launchGoogleSignIn. While it is true, onStart does not open the picker again, and a
     * user-updated broadcast finishes all guided steps.
     */
    boolean signingIn = false;
    private FirebaseAuth firebaseAuth;
    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while
     * this step is resumed.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "lormelor.Broadcast.UserUpdated":
                        // Before the picker has been launched, the broadcast is ignored.
                        if (signingIn) {
                            finishGuidedStepSupportFragments();
                        }

                    break;
            }
        }
    };
    private GoogleSignInClient googleSignInClient;

    /**
     * Runs after a device removal and starts the same device check again with the same server
     * token. Its Unit result is returned as null.
     */
    private Unit retryDeviceCheck(String token) {
        checkDeviceLimit(token);
        return null;
    }

    private Unit removeDeviceAndRetry(String token, Device device) {
        // The retry waits for DeviceProvider's callback. If the account is still over the limit,
        // the Limit branch shows the device list again.
        DeviceProvider.removeDeviceWithToken(token, getLifecycle(), device.getUuid(), () -> retryDeviceCheck(token));
        return null;
    }

    private void onLimitDialogCancelled(DialogInterface dialog) {
        // Cancelling the device list leaves the JWT unsaved and pops this step.
        goBack();
    }

    /**
     * Only Success saves a JWT, and it is the token from the result, not the one passed in. Limit
     * lets the user pick a device to remove. An error saves nothing and shows its code.
     */
    private Unit onDevicesResult(String token, DevicesResult result) {
        if (result instanceof DevicesResult.Success) {
            SessionManager.saveJwt(requireContext(), ((DevicesResult.Success) result).getToken());
        } else if (result instanceof DevicesResult.Limit) {
            DeviceListDialog dialog = new DeviceListDialog(
                    requireContext(),
                    ((DevicesResult.Limit) result).getDevices(),
                    device -> removeDeviceAndRetry(token, device)
            );
            dialog.setOnCancelListener(this::onLimitDialogCancelled);
            dialog.show();
        } else if (result instanceof DevicesResult.Error) {
            // Error codes from this branch read "G.DC." followed by the result's code.
            showLoginError("G.DC." + ((DevicesResult.Error) result).getCode());
        }
        return null;
    }

    private void checkDeviceLimit(String token) {
        // Results come back through the callback, tied to this fragment's lifecycle. The token is
        // captured so the Limit branch can reuse it for removal and retry.
        DeviceProvider.observeDevicesWithToken(token, getLifecycle(), result -> onDevicesResult(token, result));
    }

    private void signInWithGoogleToken(final String idToken) {
        // Only the Google ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            DebugLog.debug("signInWithCredential:success");
                            fetchFirebaseToken();
                        } else {
                            DebugLog.error(task.getException());
                            showLoginError("G.FAWG.0");
                        }
                    }
                });
    }

    private void goBack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void fetchFirebaseToken() {
        // When Firebase has no current user, the method returns without a request and without an
        // error dialog.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseAuth.getCurrentUser()
                .getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            String idToken = task.getResult().getToken();
                            DebugLog.debug(" TOKEN received");
                            // The server receives the Firebase token, not the Google ID token used
                            // earlier.
                            registerWithServer(idToken);
                        } else {
                            DebugLog.error(task.getException(), "handleToken:failure");
                            showLoginError("G.HT.0");
                        }
                    }
                });
        }
    }

    private void registerWithServer(final String idToken) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("token", idToken);
        ApiClient.loginWithFirebase(parameters, new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                DebugLog.debug("response code %s", response.code());
                Map<String, String> responseMap = response.body();

                // Any response with a body counts as success, whatever its content. Retrofit gives
                // a null body for non-2xx responses, which become "G.HU." plus the HTTP status,
                // for example "G.HU.401".
                if (null != responseMap) {
                    String lormeLorToken = responseMap.get("token");

                    DebugLog.debug("LormeLor registred successful.");

                    // The session is not saved here; only the Success result in onDevicesResult
                    // saves a JWT. The analytics event below is logged as soon as the check
                    // starts, before its result is known.
                    checkDeviceLimit(lormeLorToken);

                    Bundle params = new Bundle();
                    params.putString("method", "google");
                    params.putBoolean("success", true);
                    analytics.logEvent("login", params);

                } else {
                    DebugLog.error("onFailure 1: %s", response.body());
                    showLoginError("G.HU." + response.code());
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                DebugLog.error("onFailure 2: %s", t.getLocalizedMessage());
                // A transport failure has no HTTP status, so it gets a fixed code.
                showLoginError("G.HU.OF.0");
            }
        });
    }

    private void launchGoogleSignIn() {
        signingIn = true;
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // 9001 is the code that onActivityResult matches; the two values must stay equal.
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Launched once: onStart runs again when the sign-in activity returns.
        if (!signingIn) {
            launchGoogleSignIn();
        }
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
        // This is the only action registered, and it matches the one case handled in
        // userUpdateReceiver.
        filter.addAction("lormelor.Broadcast.UserUpdated");

        AppUtils.registerReceiver(getActivity(), userUpdateReceiver, filter);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.login_with_google);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.dialog_auth);
    }

    public void showLoginError(String errorCode) {
        // Records the failed login in analytics, then builds a message step titled with the
        // login-failure string whose text is "Error code " plus the given code.
        Bundle params = new Bundle();
        params.putString("method", "google");
        params.putBoolean("success", false);
        analytics.logEvent("login", params);

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        String title = getString(R.string.login_failed_title);
        String message = "Error code " + errorCode;
        args.putString("arg_title", title);
        args.putString("arg_message", message);
        messageDialogFragment.setArguments(args);

        // This step is popped first, and then the message step is added. Without a fragment
        // manager, the same text appears as a long toast instead.
        goBack();

        if (getFragmentManager() != null) {
            GuidedStepSupportFragment.add(getFragmentManager(), messageDialogFragment);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.debug("onActivityResult %d, %d", requestCode, resultCode);

        // Only request 9001 is parsed as a Google sign-in result. getResult throws ApiException
        // when the sign-in did not succeed, and its status code is appended to "G.AE.".
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                DebugLog.debug("firebaseAuthWithGoogle:%s", account.getId());
                signInWithGoogleToken(account.getIdToken());
            } catch (ApiException e) {
                DebugLog.debug("Google Sign In failed %s", e.getStatusCode());
                DebugLog.error(e);
                showLoginError("G.AE." + e.getStatusCode());
            }
        } else if (resultCode != Activity.RESULT_OK) {
            showLoginError("G.RC." + resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set here, before any sign-in callback reaches firebaseAuth.
        firebaseAuth = FirebaseAuth.getInstance();

        // Configure google sign in
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // requestIdToken in the options is what makes account.getIdToken() return a token in
        // onActivityResult.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), signInOptions);

        // Any account still signed in from an earlier sign-in is signed out when this step is
        // created.
        if (GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
            googleSignInClient.signOut();
        }
    }
}
