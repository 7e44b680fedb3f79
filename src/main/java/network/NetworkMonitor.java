package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import api.ApiErrorParser;
import app.channels.IspManager;
import app.channels.SessionManager;
import ua.lormelor.androidtv.App;

/**
 * Acts on the device's network state (at start and on each connectivity change): without a network
 * the screens get the NoConnection broadcast; with one, the user and the settings are loaded while
 * the app is not ready.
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
        if (SessionManager.getUser() == null) {
            // Without a saved token this does nothing.
            SessionManager.updateUser(appContext);
        }
        if (!App.isReady()) {
            IspManager.start(appContext);
        }
    }
}
