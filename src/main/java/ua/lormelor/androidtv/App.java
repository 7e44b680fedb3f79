/*
 * Sets up the process-wide API client and keeps one static readiness flag that the screens read.
 * onCreate stores the instance, fills ApiAuth with app, device and MAC header values, registers
 * the broadcast receiver, and then loads the saved JWT. After that the receiver reacts to user,
 * JWT, ISP, channel, banner and lite-program broadcasts: it reloads or resets the matching caches
 * and calls updateReadyState. updateReadyState derives readiness from IspManager,
 * ChannelRepository and TopBannerCache. setReady announces a change of the flag with an
 * AppStateChanged broadcast.
 */
package ua.lormelor.androidtv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ua.lormelor.common.models.plans.PaymentGateway;

import app.channels.ChannelRepository;
import app.channels.LiteProgramCache;
import app.channels.PlanRepository;
import app.channels.SessionManager;
import app.channels.IspManager;
import app.channels.TopBannerCache;
import app.connection.AppUtils;

import logging.DebugLog;

import api.ApiAuth;
import api.ApiClient;

public class App extends Application {
    private FirebaseAnalytics analytics;

    /**
     * Written only through setReady. It is static, so every class reads the same value through
     * isReady().
     */
    private static boolean isReady = false;

    /**
     * Assigned in onCreate. setReady dereferences it, so calling setReady before onCreate has run
     * would throw a NullPointerException.
     */
    private static App instance;
    
    public static boolean isReady () {
        return isReady;
    }

    public static App getInstance() {
        return instance;
    }

    public static String getAppLabel(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Returns the numeric versionCode as decimal text, for example 42 becomes "42". If the package
     * cannot be found it returns an empty string, and that string is still passed to ApiAuth.
     */
    public static String getVersionCode (Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersionName (Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each case reloads the state that one action makes stale, then recomputes readiness. On
     * ChannelsUpdated the lite-program cache is reset before plans, banners and lite programs are
     * refreshed.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "lormelor.Broadcast.UserChanged":
                    IspManager.reload(getApplicationContext());
                    App.updateReadyState();
                    // Analytics gets the user id as text. When there is no user it gets null,
                    // which clears the id.
                    if (SessionManager.getUser() != null) {
                        analytics.setUserId("" + SessionManager.getUser().id);
                    } else {
                        analytics.setUserId(null);
                    }
                    DebugLog.log("APP USER_CHANGED");
                    break;
                case "lormelor.Broadcast.JWTUpdated":
                    IspManager.start(getApplicationContext());
                    break;
                case "lormelor.Broadcast.IspHasChanged":
                    DebugLog.log("ISP_HAS_CHANGED");
                    // reset and reload everything
                    ChannelRepository.reset();
                    TopBannerCache.clear();
                    App.updateReadyState();
                    IspManager.reloadPlaylist();
                    break;
                case "lormelor.Broadcast.ChannelsUpdated":
                    DebugLog.log("CHANNELS_UPDATED");
                    LiteProgramCache.reset();
                    PlanRepository.updatePlans(getApplicationContext());
                    App.updateReadyState();
                    TopBannerCache.updateTopBanners(getApplicationContext());
                    LiteProgramCache.refreshLitePrograms(getApplicationContext());
                    break;
                case "lormelor.Broadcast.TopBannersUpdated":
                    App.updateReadyState();
                    break;
                case "lormelor.Broadcast.LiteProgramUpdated":
                    App.updateReadyState();
                    break;
            }
        }
    };

    /**
     * TopChannelsUpdated is registered here but has no case in the receiver's switch, so it
     * produces no action.
     */
    private void registerBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.UserChanged");
        filter.addAction("lormelor.Broadcast.JWTUpdated");
        filter.addAction("lormelor.Broadcast.IspHasChanged");
        filter.addAction("lormelor.Broadcast.ChannelsUpdated");
        filter.addAction("lormelor.Broadcast.TopChannelsUpdated");
        filter.addAction("lormelor.Broadcast.LiteProgramUpdated");
        filter.addAction("lormelor.Broadcast.TopBannersUpdated");
        AppUtils.registerReceiver(this, connectionReceiver, filter);
    }

    /**
     * Logs every call but broadcasts only when the value flips. Repeated updateReadyState calls
     * with the same outcome therefore send nothing.
     */
    public static void setReady(boolean ready) {
        boolean changed = isReady != ready;
        isReady = ready;
        DebugLog.log("Set AppIsReady: %b", ready);
        if (changed) {
            getInstance().getApplicationContext().sendBroadcast(
                    new Intent("lormelor.Broadcast.AppStateChanged"));
        }
    }

    /**
     * The checks run in order: a dummy provider means not ready, and missing channels mean not
     * ready. With correct time a banner list is also required. With incorrect time the app is
     * ready as soon as channels exist, even without banners.
     */
    public static void updateReadyState() {
        if (IspManager.getCurrentProvider() == IspManager.dummyProvider) {
            DebugLog.log("settings are not loaded");
            App.setReady(false);
            return;
        }

        if (ChannelRepository.getChannels() == null) {
            DebugLog.log("no ChannelProvider");
            App.setReady(false);
            return;
        }
        if (IspManager.isTimeCorrect()) {
            if (TopBannerCache.getTopBannerList() == null) {
                DebugLog.log("no TopBannerProvider");
                App.setReady(false);
                return;
            }
            DebugLog.log("App seems to be loaded");
            App.setReady(true);
        } else {
            DebugLog.log("Time is incorrect - app is ready");
            App.setReady(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The analytics field must be set before the receiver can fire, because the UserChanged
        // case dereferences it.
        analytics = FirebaseAnalytics.getInstance(this);
        // Set before anything below, since later work may end in setReady, which needs the
        // instance.
        instance = this;

        // API client configuration
        Context context = getApplicationContext();
        ApiClient.init(context);

        ApiAuth.setAppName(getAppLabel(context));
        ApiAuth.setAppVersionCode(getVersionCode(context));
        ApiAuth.setAppVersionName(getVersionName(context));
        ApiAuth.setDeviceType("TV");
        ApiAuth.setAcceptHeader("application/vnd.lormelor.v9+json");
        // ANDROID_ID is sent as the device id header.
        ApiAuth.setDeviceId(Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        ApiAuth.setPlatform("tv");

        // some extra header values
        ApiAuth.setFirmware(Build.DISPLAY);
        // Sent as width x height in pixels, for example "1920x1080".
        ApiAuth.setScreenResolution(getApplicationContext().getResources().getDisplayMetrics().widthPixels
                        + "x" + getApplicationContext().getResources().getDisplayMetrics().heightPixels);
        ApiAuth.setPackageName("ua.lormelor.androidtv.old");

        // A MAC header is added only for an interface whose address lookup returns non-null.
        // setExtraHeaders is skipped entirely when neither interface yields one.
        Map<String, String> extraHeaderMap = new HashMap<>();
        String macAddress = ApiAuth.getMacAddress("eth0");
        if (macAddress != null) {
            extraHeaderMap.put("Device-Mac-Eth", ApiClient.encode(macAddress).trim());
        }
        macAddress = ApiAuth.getMacAddress("wlan0");
        if (macAddress != null) {
            extraHeaderMap.put("Device-Mac-Wlan", ApiClient.encode(macAddress).trim());
        }
        if (extraHeaderMap.size() > 0) {
            ApiAuth.setExtraHeaders(extraHeaderMap);
        }
        // Restricts plan payment gateways to the ANDROID and WEB types.
        PlanRepository.setSupportedGatewayTypes(Arrays.asList(PaymentGateway.Type.ANDROID, PaymentGateway.Type.WEB));
        // listen to broadcasts
        registerBroadcasts();
        // A saved login survives the restart (NetworkMonitor then loads the user and settings).
        SessionManager.loadJwt(context);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pairs with registerBroadcasts in onCreate.
        unregisterReceiver(connectionReceiver);
        DebugLog.log("onTerminate fired");
    }
}
