/*
 * Holds the app-wide current provider, UI settings and notifications as static state, fed by
 * SettingsSync. start stores the context and asks SettingsSync for settings unless a token refresh
 * is running. The settings listener checks the server clock against the device clock, replaces
 * notifications and switches the provider, sending a broadcast for each change. reloadPlaylist
 * downloads the current provider's playlist with OkHttp and hands it Base64-encoded to
 * ChannelRepository, and a failure is passed on as an empty playlist. appContext is only set by
 * start, so paths that use it do nothing until start has run.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import app.connection.ConnectionQualityManager;
import logging.DebugLog;
import ua.lormelor.common.R;
import ua.lormelor.common.models.InternetServiceProvider;
import ua.lormelor.common.models.UserInterface;
import ua.lormelor.common.models.prosto.Notifications;
import ua.lormelor.common.models.prosto.Support;
import ua.lormelor.common.network.DefaultHeadersInterceptor;

import api.ApiErrorParser;

public class IspManager {
    /**
     * One shared client for all playlist downloads, and its interceptor adds the default headers
     * to each request.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new DefaultHeadersInterceptor()).build();
    /**
     * Sentinel with id -1 that stands for "no provider" instead of null, and reloadPlaylist never
     * downloads for it.
     */
    public static final InternetServiceProvider dummyProvider = new InternetServiceProvider(-1, "dummy", "dummy");
    private static InternetServiceProvider currentProvider = dummyProvider;
    private static UserInterface currentUi = null;
    private static Notifications currentNotifications = null;
    private static Context appContext;
    /**
     * Starts true, so isTimeCorrect reports a correct clock until the first settings response says
     * otherwise, and LiteProgramCache skips its fetches while this is false.
     */
    private static boolean timeSettingsOk = true;
    private static SettingsSync.SettingsListener settingsListener = new SettingsSync.SettingsListener() {
        @Override
        public void onError(final String errorMessage, final int code) {
            DebugLog.error("Start failed %s", errorMessage);
            // Falls back to the dummy provider so a failed start does not keep a stale ISP.
            resetProvider();
            ConnectionQualityManager.checkConnection(new ConnectionQualityManager.ConnectionListener() {
                @Override
                public void onResult(boolean connected) {
                    if (connected) {
                        // Code 0 comes from SettingsSync.onFailure once its retries run out, so it
                        // is reported as a timeout and not with the raw exception message.
                        if (code == 0) {
                            ApiErrorParser.showError(appContext, "timeout", code, "start");
                        } else {
                            ApiErrorParser.showError(appContext, errorMessage, code, "start");
                        }
                    } else {
                        ApiErrorParser.showNoConnectionError(appContext);
                    }
                }
            });
        }

        @Override
        public void onSettingsLoaded(InternetServiceProvider isp, UserInterface ui, Date serverTime, Support support, Notifications notifications) {
            DebugLog.log("onNewSettings: %s", isp);

            long serverMillis = serverTime.getTime();
            long localMillis = (new Date()).getTime();
            // The absolute value makes a clock that is ahead and one that is behind count the
            // same.
            long difference = Math.abs(localMillis - serverMillis);

            long timeDiffMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
            // toMinutes truncates, so a 15 min 59 s gap gives 15 and passes, while a 16 minute gap
            // is flagged.
            if (timeDiffMinutes > 15) {
                // The toast shows only on the change from correct to wrong, so repeated loads with
                // a bad clock don't show it again, and one in-range reply re-arms it.
                if (timeSettingsOk) {
                    timeSettingsOk = false;
                    DebugLog.error("Client has wrong time settings!");
                    Toast.makeText(appContext, R.string.wrong_date_time_settings_msg, Toast.LENGTH_LONG).show();
                }
            } else {
                timeSettingsOk = true;
            }

            DebugLog.log("userNotifications %s", currentNotifications);
            DebugLog.log("notifications %s", notifications);

            // A null incoming value keeps the old notifications, and the broadcast fires only when
            // a non-null value differs from the stored one by equals.
            if (currentNotifications == null || !currentNotifications.equals(notifications)) {
                if (notifications != null) {
                    DebugLog.log("notifications refreshed");
                    currentNotifications = notifications;
                    appContext.sendBroadcast(new Intent("lormelor.Broadcast.UnreadedMessageCountChanged"));
                }
            }

            // Because && binds tighter than ||, this is true when exactly one side is null or both
            // are set with different ids; for example, dummy (-1) against id 5 counts as a change.
            // With the same id the old UI is kept even if ui differs.
            if (currentProvider != null && isp == null || isp != null && currentProvider != null && isp.getId() != currentProvider.getId() || isp != null && currentProvider == null) {
                currentProvider = isp;
                currentUi = ui;
                DebugLog.log("ISP has changed. ISP_HAS_CHANGED");
                if (appContext != null) {
                    appContext.sendBroadcast(new Intent("lormelor.Broadcast.IspHasChanged"));
                }
            } else {
                DebugLog.log("ISP is the same");
            }
        }
    };
    private static PlaylistListener playlistListener = new PlaylistListener() {
        @Override
        public void onPlaylistFailed() {
            // A failed download still reaches ChannelRepository, as an empty playlist.
            postPlaylist(null);
        }

        @Override
        public void onPlaylistLoaded(String m3u) {
            postPlaylist(m3u);
        }
    };

    /**
     * Unlike reload, this keeps currentUi and starts no new fetch.
     */
    public static void resetProvider() {
        DebugLog.log("clearIsp");
        currentProvider = dummyProvider;
    }

    public static void reload(Context context) {
        DebugLog.log("forceReload");
        // Clearing to the dummy makes the next response count as a change unless its provider also
        // has id -1.
        currentProvider = dummyProvider;
        currentUi = null;
        start(context);
    }

    /**
     * Returns the UI's primary colour, or originalColor when there is no UI, the string is null or
     * empty, or Color.parseColor rejects it.
     */
    public static int resolvePrimaryColor(int originalColor) {
        if (currentUi != null) {
            String primaryColorString = currentUi.getPrimaryColor();

            if (primaryColorString != null && !primaryColorString.isEmpty()) {
                try {
                    return Color.parseColor(primaryColorString);
                } catch (Exception ignored) {
                }
            }
        }

        return originalColor;
    }

    public static InternetServiceProvider getCurrentProvider() {
        return currentProvider;
    }

    public static UserInterface getCurrentUi() {
        return currentUi;
    }

    /**
     * Asynchronous: the OkHttp callbacks run on a background thread, so the listener, postPlaylist
     * and ChannelRepository.loadChannels run there too.
     */
    private static void downloadPlaylist(InternetServiceProvider internetServiceProvider, final PlaylistListener listener) {
        DebugLog.log("Will download ISP playlist: %s", internetServiceProvider.getPlaylist());
        Request request = new Request.Builder().url(internetServiceProvider.getPlaylist()).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onPlaylistFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closing the unsuccessful response releases its connection, since its body is
                    // never read.
                    response.close();
                    if (listener != null) listener.onPlaylistFailed();
                    return;
                }
                String responseString = response.body().string();
                // An empty body is treated the same as a failed request.
                if (!responseString.equals("")) {
                    if (listener != null) listener.onPlaylistLoaded(responseString);
                } else {
                    if (listener != null) listener.onPlaylistFailed();
                }
            }
        });
    }

    private static void postPlaylist(String m3u) {
        if (m3u == null)
            m3u = "";
        DebugLog.log("Posting M3U: %s", m3u);
        // NO_WRAP keeps the encoded playlist on one line, without line breaks.
        String encodedM3U = Base64.encodeToString(m3u.getBytes(), Base64.NO_WRAP);
        // Before start has set the context, the playlist is dropped.
        if (appContext != null) {
            ChannelRepository.loadChannels(appContext, encodedM3U);
        }
    }

    public static boolean isTimeCorrect() {
        return timeSettingsOk;
    }

    private interface PlaylistListener {
        void onPlaylistFailed();

        void onPlaylistLoaded(String m3u);
    }

    public static void start(final Context context) {
        DebugLog.log("StartupProviderStart");
        // Stored for the settings listener and postPlaylist, which have no context of their own.
        appContext = context;
        DebugLog.log("start %s", context.getResources().getConfiguration().locale);
        // Skipped while a token refresh is in progress, and SettingsSync also ignores the call
        // while a request is already in flight.
        if (!SessionManager.isTokenRefreshing()) {
            SettingsSync.fetchSettings(appContext, settingsListener);
        }
    }

    public static void reloadPlaylist() {
        // A download needs a non-empty URL and a provider other than the dummy; otherwise an empty
        // playlist is posted at once.
        if (currentProvider != null && currentProvider.getPlaylist() != null && !currentProvider.getPlaylist().equals("") && !currentProvider.equals(dummyProvider)) {
            downloadPlaylist(currentProvider, playlistListener);
        } else {
            postPlaylist(null);
        }
    }
}
