/*
 * Fetches provider settings from the API and reports them through SettingsListener, retrying
 * failed requests up to three times. fetchSettings ignores calls while a request is in flight.
 * SettingsCallback takes the server time from the HTTP Date header and passes it on together with
 * the ISP, UI, support and notification parts of the response. retryCount is static and shared by
 * all callers, and is reset to 0 after a success or a final error. An expired token triggers a
 * refresh and a new fetch when the refresh succeeds.
 */
package app.channels;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import logging.DebugLog;
import ua.lormelor.common.R;
import ua.lormelor.common.models.ApiError;
import ua.lormelor.common.models.InternetServiceProvider;
import ua.lormelor.common.models.SettingsResponse;
import ua.lormelor.common.models.UserInterface;
import ua.lormelor.common.models.prosto.Notifications;
import ua.lormelor.common.models.prosto.Support;

import api.ApiClient;
import api.ApiErrorParser;

public class SettingsSync {
    static boolean updatingSettings = false;
    /**
     * Counts retries in a row: failures raise it 0→1→2→3, and the fourth failure reaches onError,
     * so at most four requests are sent.
     */
    static int retryCount = 0;

    static void fetchSettings(Context context, SettingsListener settingsListener) {
        if (updatingSettings) {
            return;
        }

        DebugLog.log("updateSettings %s", retryCount);
        // Set before the request is queued, and cleared first thing in both callbacks.
        updatingSettings = true;
        ApiClient.getSettings(new SettingsCallback(settingsListener, context));
    }

    static class SettingsCallback implements Callback<SettingsResponse> {
        final SettingsListener listener;
        final Context context;

        SettingsCallback(SettingsListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        // Retries the request once the session token has been refreshed
        class SettingsTokenListener implements SessionManager.TokenCallback {

            @Override
            public void onTokenRefreshFailed() {
            }

            @Override
            public void onTokenRefreshed() {
                // Fetches again with the same listener; when the refresh fails nothing is
                // reported, so the listener is never called.
                fetchSettings(context, listener);
            }
        }

        @Override
        public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
            // Cleared first, so the retries through fetchSettings below are not ignored.
            updatingSettings = false;
            SettingsResponse settings = response.body();

            // Only 200 with a body counts as success, and any other response goes to the error
            // path.
            if (settings != null && response.code() == 200) {
                InternetServiceProvider isp = settings.getIsp();
                UserInterface ui = settings.getUi();
                Support support = settings.getSupport();
                Notifications notifications = settings.getNotifications();
                String dateTimeString = response.headers().get("Date");
                // The HTTP Date header format, with Locale.US so day and month names parse
                // whatever the device locale is.
                DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date serverTime;


                try {
                    serverTime = formatter.parse(dateTimeString);
                    if (listener != null) {
                        listener.onSettingsLoaded(isp, ui, serverTime, support, notifications);
                    }
                } catch (ParseException e) {
                    if (listener != null) {
                        DebugLog.log("error 0");
                        // A Date header that cannot be parsed is reported with a null message and
                        // the response code.
                        listener.onError(null, response.code());
                    }
                }

                // Reset even after a parse error, so the next failure starts a new set of retries.
                retryCount = 0;
            } else if (listener != null) {
                if (ApiErrorParser.isTokenExpired(response)) {
                    DebugLog.log("error 403");
                    SessionManager.refreshTokenWithCallback(context, new SettingsTokenListener());
                } else {
                    if (retryCount >= 3) {
                        DebugLog.log("error 1");
                        retryCount = 0;
                        ApiError error = ApiErrorParser.parseError(response);

                        // The parsed API error is preferred, with a generic "service unavailable"
                        // string as the fallback.
                        if (error != null) {
                            listener.onError(error.getMessage(), error.getStatus());
                        } else {
                            listener.onError(context.getString(R.string.error_service_unavailable), response.code());
                        }
                    } else {
                        retryCount++;
                        fetchSettings(context, listener);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<SettingsResponse> call, Throwable t) {
            updatingSettings = false;

            if (retryCount >= 3) {
                DebugLog.log("onFailure");

                if (listener != null) {
                    String message = t.getMessage();

                    // Code 0 marks a transport failure, and IspManager reports it as a timeout.
                    listener.onError(message, 0);
                }
                retryCount = 0;
            } else {
                retryCount++;
                fetchSettings(context, listener);
            }
        }
    }

    public interface SettingsListener {

        void onError(String errorMessage, int status);

        void onSettingsLoaded(InternetServiceProvider isp, UserInterface ui, Date serverTime, Support support, Notifications notifications);
    }
}
