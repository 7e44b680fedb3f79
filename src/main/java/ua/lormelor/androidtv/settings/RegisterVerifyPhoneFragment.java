/*
 * Completes phone registration. When its view is created it sends the register request, then lets
 * the user enter a four-digit code, confirm it, and ask for a new code once a 60-second cooldown
 * has passed. lastSentTime holds when a code was last requested; it drives both the guard in
 * resendCode and the countdown on the resend row, which a main-thread Handler refreshes each
 * second. A confirmed code yields a token saved with SessionManager.saveJwt. A receiver for the
 * user-updated broadcast, registered in onResume and removed in onPause, calls
 * finishGuidedStepSupportFragments. Server failures go through showRegisterError, which clears the
 * code field and shows a dialog.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.leanback.widget.GuidedAction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.ApiErrorParser;
import app.channels.SessionManager;
import app.connection.AppUtils;
import logging.DebugLog;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.ApiError;

public class RegisterVerifyPhoneFragment extends SetupFragment {
    /**
     * Epoch milliseconds of the last code request. 0 means none yet, so the first resendCode sees
     * a huge gap and is let through.
     */
    private long lastSentTime = 0;
    /**
     * Created lazily on the main looper by startResendTimer and cleared in onDestroy.
     */
    private Handler resendHandler;

    public boolean isCodeComplete() {
        // Only the length is checked, so any four characters are sent as typed.
        return getCode().length() == 4;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Id 2 is the OK row and id 3 is the resend row. resendCode repeats the 60-second check
        // itself, so a click during the cooldown sends nothing.
        if (action.getId() == 2) {
            if (isCodeComplete()) {
                confirmPhone();
            } else {
                Toast.makeText(getContext(), R.string.register_verify_phone_error, Toast.LENGTH_LONG).show();
            }
        }

        else if (action.getId() == 3) {
            resendCode();
        }
    }

    private void confirmPhone() {
        HashMap<String, String> params = new HashMap<>();
        // The confirm request pairs the typed code with the phone from PHONE_ARG.
        params.put("code", findActionById(1).getDescription().toString());
        params.put("phone", getArguments().getString("PHONE_ARG", ""));
        ApiClient.confirmPhone(params, new Callback<Map<String, String>>() {
            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                showRegisterError(null);
                DebugLog.debug("confirmPhone onFailure: %s", t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                DebugLog.debug("confirmPhone onResponse %s, code %s", response.message(), response.code());
                Map<String, String> responseBody = response.body();

                // A non-null body means success. On an unsuccessful response Retrofit leaves it
                // null, and the HTTP status message is shown instead.
                if (responseBody != null) {
                    String accessToken = responseBody.get("token");
                    SessionManager.saveJwt(getActivity(), accessToken);

                    DebugLog.debug("token received");
                }
                else {
                    showRegisterError(response.message());
                }
            }
        });
    }

    private String getCode() {
        GuidedAction action = findActionById(1);
        if (action != null && action.getDescription() != null) {
            return action.getDescription().toString();
        }
        return "";
    }

    private void showRegisterError(String errorMessage) {
        // An answer that comes after the user left this screen has nothing to show on.
        if (!isAdded()) {
            return;
        }
        // Any extra text goes on a new line after the generic message, e.g. the generic message,
        // then " \n", then "Bad Request".
        String message = getString(R.string.register_error_message);
        if (errorMessage != null) {
            message += " \n" + errorMessage;
        }

        // The code field is emptied so a new code can be typed. Position 0 is the code row,
        // because onCreateActions adds it first.
        findActionById(1).setDescription("");
        notifyActionChanged(0);
        new MaterialDialog.Builder(getContext())
                .title(R.string.register_error_title)
                .content(message)
                .positiveText(R.string.button_ok)
                .show()
                .getActionButton(DialogAction.POSITIVE)
                .requestFocus();
    }

    /**
     * Sends the phone, password and confirmation from the arguments. Either outcome ends in
     * startResendTimer, so the countdown on the resend row starts.
     */
    private void registerWithPhone() {
        String phone = getArguments().getString("PHONE_ARG", "");
        String password = getArguments().getString("PASSWORD_ARG", "");
        String passwordConfirm = getArguments().getString("PASSWORD_CONFIRM_ARG", "");
        DebugLog.debug("registerWithPhone: phone %s", phone);
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("password_confirmation", passwordConfirm);
        ApiClient.register(params, new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showRegisterError(null);
                DebugLog.debug("registerWithPhone onFailure: %s", t.getLocalizedMessage());
                // Dating the last send a full minute back makes updateResendTimer enable the
                // resend row at once, and it also lets the guard in resendCode pass a manual
                // retry.
                lastSentTime = System.currentTimeMillis() - 60 * 1000;
                startResendTimer();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Any status other than 201 is followed by resendCode. With lastSentTime still 0
                // its guard passes, so a resend request goes out and lastSentTime becomes now
                // before the timer starts.
                if (response.code() != 201) {
                    resendCode();
                } else {
                    lastSentTime = System.currentTimeMillis();
                }
                startResendTimer();
            }
        });
    }

    private void resendCode() {
        // Milliseconds, compared with 60 * 1000; e.g. 45,000 ms since the last send returns
        // without a request.
        long elapsedMillis = System.currentTimeMillis() - lastSentTime;
        DebugLog.debug("resendCode delta %s", elapsedMillis);
        if (elapsedMillis < 60 * 1000) return;
        // The time is stamped before the request, so a failed resend still starts a new 60-second
        // wait.
        lastSentTime = System.currentTimeMillis();

        DebugLog.debug("resendCode");
        String phone = getArguments().getString("PHONE_ARG", "");
        String password = getArguments().getString("PASSWORD_ARG", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        ApiClient.resendCode(params, new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                DebugLog.debug("resendCode onFailure: %s", t.getLocalizedMessage());
                showRegisterError(null);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                DebugLog.debug("resendCode onResponse code %s, message %s", response.code(), response.message());
                // Anything thrown while parsing or reading the ApiError falls back to the HTTP
                // status message.
                if (response.code() != 201) {
                    try {
                        ApiError error = ApiErrorParser.parse(response);
                        showRegisterError(error.getMessage());
                    } catch (Exception e) {
                        showRegisterError(response.message());
                    }
                }
            }
        });
    }

    private void startResendTimer() {
        // Likewise no timer once the screen is gone: onDestroy has already stopped it.
        if (!isAdded()) {
            return;
        }
        if (resendHandler == null) {
            resendHandler = new Handler(Looper.getMainLooper());
        }
        // One update is made right away, so the countdown shows at once instead of after the first
        // second.
        updateResendTimer();

        // Refresh the countdown every second until the resend cooldown ends
        resendHandler.postDelayed(new Runnable() {
            public void run() {
                // The runnable re-posts itself before updating. When updateResendTimer finds the
                // cooldown over, its removeCallbacksAndMessages also drops this new post, and the
                // loop stops.
                resendHandler.postDelayed(this, 1000);
                updateResendTimer();
            }
        }, 1000);
    }

    private void updateResendTimer() {
        GuidedAction action = findActionById(3);

        String resendTitle = getString(R.string.register_verify_phone_resend);
        long elapsedMillis = System.currentTimeMillis() - lastSentTime;
        if (elapsedMillis >= 60 * 1000) {
            resendHandler.removeCallbacksAndMessages(null);
            action.setEnabled(true);
            action.setTitle(resendTitle);
        } else {
            // For example, 12,400 ms elapsed gives 12 by integer division, so the title shows 48
            // seconds left.
            int secondsLeft = (int)(60 - (elapsedMillis / 1000));
            DebugLog.debug("updateTimer %s", secondsLeft);
            action.setEnabled(false);
            action.setTitle(resendTitle + " (" + secondsLeft + ")");
        }

        // The position is looked up on each update, and notifyActionChanged refreshes only that
        // row.
        notifyActionChanged(findActionPositionById(3));
    }

    @Override
    public void onDestroy() {
        // Pending timer callbacks are dropped so they do not run against the actions after onDestroy.
        if (resendHandler != null) {
            resendHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stays paired with the registration in onResume, which runs again on every resume.
        getActivity().unregisterReceiver(userUpdatedReceiver);
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.register_verify_phone_message);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lormelor.Broadcast.UserUpdated");

        AppUtils.registerReceiver(getActivity(), userUpdatedReceiver, intentFilter);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.register_verify_phone_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The registration request is sent every time onViewCreated runs.
        registerWithPhone();
    }

    private BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "lormelor.Broadcast.UserUpdated":
                    DebugLog.debug("USER_UPDATED");
                    // No login flag here: any user-updated broadcast while registered calls finishGuidedStepSupportFragments().
                    finishGuidedStepSupportFragments();
                    break;
            }
        }
    };

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        GuidedAction codeAction = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.register_verify_phone_hint))
                .id(1)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_NUMBER)
                .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
                .build();

        actions.add(codeAction);

        GuidedAction actionOk = new GuidedAction.Builder(getActivity())
            .id(2)
            .title(getString(R.string.button_ok))
            .build();

        actions.add(actionOk);

        // Ids 1, 2 and 3 are the ones onGuidedActionClicked, getCode and the timer look up.
        GuidedAction actionResend = new GuidedAction.Builder(getActivity())
                .id(3)
                .title(getString(R.string.register_verify_phone_resend))
                .enabled(false)
                .build();

        // The row starts disabled, and the first updateResendTimer call decides from lastSentTime
        // when to enable it.
        actions.add(actionResend);
    }
}
