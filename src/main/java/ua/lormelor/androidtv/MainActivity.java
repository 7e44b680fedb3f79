/*
 * Main browse screen that hosts MainFragment under a splash overlay and a no-connection overlay,
 * both driven by app broadcasts. While resumed it listens for state, error and connectivity
 * broadcasts. When App reports readiness, it fades the splash after a short delay, shows the trial
 * or rate dialog, and loads the user's devices. A device-limit result opens a picker: choosing a
 * device removes it and reloads the list, and cancelling the picker logs the user out. An
 * unauthorized result clears the session and offers a login. Two delayed checks reload the ISP
 * settings if the app is still not ready.
 */
package ua.lormelor.androidtv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kobakei.ratethisapp.RateThisApp;

import app.ui.dialogs.AlertDialogBuilder;
import app.ui.dialogs.DeviceListDialog;
import app.ui.dialogs.SplashDialog;

import kotlin.Unit;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PlansActivity;
import ua.lormelor.androidtv.settings.AuthToSubscribeActvity;
import ua.lormelor.androidtv.settings.LogInActivity;
import ua.lormelor.androidtv.settings.UsePromoCodeActivity;
import ua.lormelor.androidtv.widget.NoConnectionScreen;
import ua.lormelor.androidtv.widget.SplashScreen;
import ua.lormelor.common.models.Device;
import ua.lormelor.common.models.DevicesResult;
import ua.lormelor.common.models.UserInterface;

import app.channels.DeviceProvider;
import app.channels.SessionManager;
import app.channels.IspManager;
import app.connection.AppUtils;

import logging.DebugLog;

import network.NetworkMonitor;

import api.ApiErrorParser;

public class MainActivity extends ChannelListActivity {
    /**
     * Static, so the value outlives activity recreation within the process. It is set only by
     * decideStartupActivity or setPlansStartup.
     */
    private static boolean preferPlansStartup = false;

    @BindView(R.id.splash) SplashScreen splash;
    @BindView(R.id.no_connection) NoConnectionScreen noConnectionScreen;

    /**
     * Runs on the main thread. onDestroy clears every runnable posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    MainFragment browseFragment;

    /**
     * Returns false, so showTrialScreen goes straight to the rate dialog and isPlansStartup
     * returns the stored preference.
     */
    private boolean isTrialActive () {
        return false;
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
     * missed. onResume then re-reads the state through refreshState and updateSplashUi.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "lormelor.Broadcast.IspHasChanged":
                    DebugLog.log("ISP_HAS_CHANGED");
                    updateSplashUi();
                    break;
                case "lormelor.Broadcast.AppStateChanged":
                    DebugLog.log("APP_STATE_CHANGED");
                    refreshState();
                    break;
                case "lormelor.Broadcast.GlobalError":
                    DebugLog.log("GLOBAL_ERROR");
                    // The error text extra goes straight to the splash, which is then forced fully
                    // visible.
                    splash.setMessage(intent.getStringExtra("lormelor.Broadcast.Extra.ErrorText"));
                    showSplash();
                    break;
                case "lormelor.Broadcast.ChannelsUpdated":
                    DebugLog.log("CHANNELS_UPDATED");
                    break;
                case "lormelor.Broadcast.NoConnection":
                    DebugLog.log("NO_CONNECTION");
                    showNoConnection();
                    break;
                case "lormelor.Broadcast.UserChanged":
                    DebugLog.log("USER_CHANGED");
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    DebugLog.log("CONNECTIVITY_CHANGE");
                    // A system connectivity change triggers a fresh check by NetworkMonitor.
                    NetworkMonitor.checkConnection(MainActivity.this);
                    break;
            }
        }
    };

    /**
     * The same runnable is posted for 30 s and 60 s. Each run reads App.isReady at that moment and
     * reloads the ISP settings only if the app is still not ready.
     */
    private void scheduleUserCheck () {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!App.isReady()) {
                    IspManager.reload(MainActivity.this.getApplicationContext());
                }
            }
        };
        handler.postDelayed(runnable, 30 * 1000);
        handler.postDelayed(runnable, 60 * 1000);
    }

    private void showNoConnection () {
        DebugLog.log("showNoConnection");
        noConnectionScreen.show();
    }

    private void showSplash () {
        // Alpha is reset because the fade-out in setSplashVisible leaves it at 0.
        splash.setAlpha(1);
        splash.setVisibility(View.VISIBLE);
    }

    private void showTrialScreen() {
        // With no active trial, the rate dialog is shown instead and the trial dialog is skipped.
        if (!isTrialActive()) {
            showRateDialog();
            return;
        }

        DebugLog.log("showTrialScreen");

        SplashDialog.SplashActions listener = new SplashDialog.SplashActions() {
            @Override
            public void onFirst() {
                openPlans(17);
            }

            @Override
            public void onSecond() {
                Intent intent = new Intent(MainActivity.this, UsePromoCodeActivity.class);
                startActivity(intent);
            }

            @Override
            public void onThird() {}
        };

        SplashDialog dialog = new SplashDialog(this, SessionManager.isInTrial(), IspManager.getCurrentUi(), listener);

        dialog.show();
    }

    /**
     * One shared Runnable instance, so that removeCallbacks in refreshState can find and replace
     * the pending run.
     */
    private final Runnable splashAndLoad = this::showSplashAndLoad;

    /**
     * When ready and the splash is still showing, loading starts 1200 ms after the last call: a
     * later call replaces the pending run, and onDestroy drops it. showSplashAndLoad re-checks
     * readiness.
     */
    private void refreshState () {
        if (App.isReady()) {
            if (splash.getVisibility() != View.GONE) {
                handler.removeCallbacks(splashAndLoad);
                handler.postDelayed(splashAndLoad, 1200);
            }
            hideNoConnection();
        } else {
            showSplash();
        }
    }

    /**
     * Passing true fades the splash to alpha 0 and hides it when the animation ends. Passing false
     * hides it at once.
     */
    private void setSplashVisible (boolean visible) {
        if (!visible) {
            splash.setVisibility(View.GONE);
        } else {
            splash.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    splash.setVisibility(View.GONE);
                }
            });
        }
    }

    public boolean isPlansStartup () {
        if (isTrialActive()) {
            return false;
        }
        return preferPlansStartup;
    }

    public void setPlansStartup (boolean preferPlans) {
        preferPlansStartup = preferPlans;
    }

    /**
     * Reads an int preference whose default is 5002. A missing key or a stored 5002 turns plans
     * startup on; any other value leaves the flag unchanged.
     */
    private void decideStartupActivity() {
        DebugLog.log("decideStartupActivity");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String key = "ua.lormelor.androidtv.settings.startup_screen_pref_key";
        int startupScreen = pref.getInt(key, 5002);
        if (startupScreen == 5002) {
            preferPlansStartup = true;
        }
    }

    /**
     * Readiness is checked again because it can change during the 1200 ms delay.
     */
    private void showSplashAndLoad() {
        if (App.isReady()) {
            showTrialScreen();
            setSplashVisible(true);
            loadDevices();
        }
    }

    private void hideNoConnection () {
        DebugLog.log("hideNoConnection");

        noConnectionScreen.hide();
    }

    /**
     * Adapts loadDevices to a Kotlin function type, returning null in place of Unit.
     */
    private Unit reloadDevices() {
        loadDevices();
        return null;
    }

    private Unit onDeviceSelected (Device device) {
        // Reloading after the removal lets handleDevicesResult show the picker again if the user
        // is still over the limit.
        DeviceProvider.removeDevice(getLifecycle(), device.getUuid(), this::reloadDevices);
        return null;
    }

    private void onDeviceLimitCancel (DialogInterface unused) {
        // Dismissing the device picker without choosing a device logs the user out.
        SessionManager.performLogout(this, false);
    }

    /**
     * Handles only the Limit result and unauthorized Error results. Other error codes and other
     * result types do nothing.
     */
    private Unit handleDevicesResult(DevicesResult result) {
        if (result instanceof DevicesResult.Limit) {
            DialogInterface.OnCancelListener cancelListener = this::onDeviceLimitCancel;
            DeviceListDialog dialog = new DeviceListDialog(this, ((DevicesResult.Limit) result).getDevices(),
                    this::onDeviceSelected);
            dialog.setOnCancelListener(cancelListener);
            dialog.show();
        } else if (result instanceof DevicesResult.Error) {
            int code = ((DevicesResult.Error) result).getCode();

            // The stored profile and session are cleared before the login prompt, so both buttons
            // leave the user logged out.
            if (ApiErrorParser.isUnauthorized(code)) {
                SessionManager.clearUserProfile(this);
                SessionManager.logout(this);
                new AlertDialogBuilder(this)
                        .setMessage(R.string.session_expired)
                        .addButton(R.string.login_action_button, this::onLoginClicked)
                        .addButton(R.string.cancel, null)
                        .show();
            }
        }

        return null;
    }

    private void onLoginClicked (View view) {
        startActivity(new Intent(this, LogInActivity.class));
    }

    private void loadDevices () {
        // Devices are tied to a user, so nothing is observed without a logged-in user.
        if (SessionManager.getUser() == null) {
            return; // not logged in
        }

        DeviceProvider.observeDevices(getLifecycle(), this::handleDevicesResult);
    }

    private void exitApp (View notused) {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        //if he is at main fragment
        if (browseFragment.isShowingHeaders() && !browseFragment.transitionRunning){
            new AlertDialogBuilder(this)
                    .setMessage(R.string.exit_confirtation_message)
                    .addButton(R.string.button_yes, this::exitApp)
                    .addButton(R.string.cancel, null)
                    .show();
        } else if (!browseFragment.isShowingHeaders()) {
            // Only a ChannelCategoryFragment inside MainFragment can intercept back. When its
            // handleBack returns false, super.onBackPressed is not called.
            for (Fragment f: getSupportFragmentManager().getFragments()) {
                DebugLog.log("fragment %s", f.getClass().getSimpleName());
                if (f instanceof MainFragment) {
                    f = ((MainFragment) f).getMainFragment();
                    if (f instanceof ChannelCategoryFragment) {
                        if (!((ChannelCategoryFragment) f).handleBack()) {
                            return;
                        }
                    }
                }
            }

            super.onBackPressed();
        }
    }

    public void openPlans(int planId) {
        if (SessionManager.getUser() != null) {
            DebugLog.log("openPlans");
            // Both the fragment and PlansActivity receive the plan id. A user who is not logged in
            // is sent to the sign-in-to-subscribe screen instead.
            if (browseFragment != null) {
                browseFragment.openPlans(planId);
            }

            Intent intent = new Intent(this, PlansActivity.class);
            intent.putExtra("plan_id", planId);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, AuthToSubscribeActvity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Playback is started from this activity, so its result is handed on to the page shown.
        Fragment page = browseFragment.getMainFragment();
        if (page != null) page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.browseFragment = new MainFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_browse_container, browseFragment)
                .commit();

        // Binding happens after setContentView so the splash and no-connection views exist. Their
        // fields are used from the next lines on.
        ButterKnife.bind(this);

        // Runs only on a fresh start. After recreation, the static flag already holds the earlier
        // choice.
        if (savedInstanceState == null) {
            this.decideStartupActivity();
        }

        this.noConnectionScreen.setClickCallback(this::checkConnection);

        scheduleUserCheck();
    }

    private void updateSplashUi() {
        UserInterface ui = IspManager.getCurrentUi();

        splash.setUi(ui);
        hideNoConnection();
    }

    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.AppStateChanged");
        filter.addAction("lormelor.Broadcast.ChannelsUpdated");
        filter.addAction("lormelor.Broadcast.IspHasChanged");
        filter.addAction("lormelor.Broadcast.GlobalError");
        filter.addAction("lormelor.Broadcast.NoConnection");
        // PlansUpdated is registered but has no case in the receiver's switch.
        filter.addAction("lormelor.Broadcast.PlansUpdated");
        filter.addAction("lormelor.Broadcast.UserChanged");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AppUtils.registerReceiver(this, connectionReceiver, filter);
    }

    @Override
    protected void onResume() {
        DebugLog.log("onResume");
        super.onResume();
        // Registering before refreshState means state changes from this point on are delivered.
        registerConnectionReceiver();
        refreshState();
        updateSplashUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending splash load and user checks so they cannot run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        // If the app never became ready, the ISP provider is reset on the way out.
        if (!App.isReady()) {
            IspManager.resetProvider();
        }
        super.onDestroy();
    }

    private void checkConnection() {
        NetworkMonitor.checkConnection(this);
    }

    private void showRateDialog() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The rate dialog is shown only outside television UI mode, and is skipped when the
        // UiModeManager service is null.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            RateThisApp.onCreate(this);
            RateThisApp.showRateDialogIfNeeded(this, R.style.RateThisApp);
        }
    }

}
