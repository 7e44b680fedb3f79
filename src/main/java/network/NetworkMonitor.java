package network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import api.ApiErrorParser;
import app.channels.IspManager;
import app.channels.SessionManager;
import ua.lormelor.androidtv.App;

/**
 * Acts on the device's network state (at start and on each connectivity change): without a network
 * the screens get the NoConnection broadcast; with one, a saved sign-in's user is loaded (its
 * UserChanged reloads the settings), else the settings while the app is not ready, and a ready app
 * tells its screens that it is ready.
 */
public final class NetworkMonitor {
    private NetworkMonitor() {
    }

    public static void checkConnection(Context context) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            ApiErrorParser.showNoConnection(appContext);
            return;
        }
        if (App.isReady()) {
            // The network is back: the screens drop their no-connection screen.
            appContext.sendBroadcast(new Intent("lormelor.Broadcast.AppStateChanged"));
        }
        if (SessionManager.getUser() == null && SessionManager.loadJwt(appContext) != null) {
            // The user's load brings UserChanged, on which App reloads the settings.
            SessionManager.updateUser(appContext);
        } else if (!App.isReady()) {
            IspManager.start(appContext);
        }
    }
}
