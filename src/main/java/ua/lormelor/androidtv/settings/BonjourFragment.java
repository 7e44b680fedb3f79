/*
 * Runs a phone-assisted login screen. While the fragment is resumed, it advertises through
 * BonjourService and runs a small embedded HTTP server that takes a token from the last path
 * segment of a /jwt/ request. A received token is saved and refreshed through SessionManager, and
 * a user-changed broadcast triggers updateAccount. Once a user is present, advertising and the
 * server stop, the account name and avatar replace the instructions, a login analytics event is
 * logged, and the guided steps close two seconds later. onPause undoes what onResume set up, in
 * reverse order.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.List;

import app.channels.SessionManager;
import app.connection.AppUtils;
import logging.DebugLog;
import network.BonjourService;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

public class BonjourFragment extends SetupFragment {

    /**
     * Callback that the token server calls with each accepted token; the fragment supplies
     * onTokenReceived as a method reference.
     */
    interface TokenListener {
        void onTokenReceived(String token);
    }

    /**
     * A non-static inner NanoHTTPD subclass, so it keeps a reference to the enclosing fragment;
     * every request gets either an empty 200 or a 404.
     */
    private class TokenServer extends NanoHTTPD {
        TokenListener listener;

        TokenServer(int port, TokenListener listener) throws IOException {
            super(port);
            this.listener = listener;
        }

        /**
         * NanoHTTPD calls this on its own request-handling thread, not the Android main thread, so
         * the listener also runs off the UI thread.
         */
        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            DebugLog.log("getUri");

            // The token is the last path segment of "/jwt/<token>"
            if (uri != null && uri.length() > 10 && uri.startsWith("/jwt/")) {
                // The whole path must be longer than 10 characters. For "/jwt/abcdef12" the split
                // gives "", "jwt", "abcdef12", so the token is "abcdef12". For "/jwt/x/abcdef"
                // only the last segment, "abcdef", is used.
                String[] segments = uri.split("/");
                String token = segments[segments.length - 1];
                DebugLog.log("TOKEN");

                // split never returns null elements, so the checks that matter are a token of at
                // least two characters and a listener that is set; failing either falls through to
                // 404.
                if (token != null && token.length() > 1 && listener != null) {
                    listener.onTokenReceived(token);
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
                }
            }

            // A wrong prefix, a path that is too short, or a rejected token all get a plain-text
            // 404.
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");

        }
    }

    @BindView(R.id.instructions)
    View instructionsView;

    @BindView(R.id.account)
    View accountView;

    @BindView(R.id.account_name)
    TextView accountName;

    @BindView(R.id.avatar)
    ImageView avatarImage;

    /**
     * Registered in onResume and removed in onPause, so account changes reach the screen only
     * while the fragment is resumed.
     */
    private BroadcastReceiver userChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "lormelor.Broadcast.UserChanged":
                    DebugLog.log("USER_CHANGED");
                    updateAccount();
                    break;
            }
        }
    };

    /**
     * Stays null if construction in onActivityCreated threw; startServer and stopServer then skip
     * it.
     */
    private TokenServer tokenServer;

    private BonjourService service;

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.login_with_mobile);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The service and the token server are created once here; afterwards only the lifecycle
        // methods below start or stop them. The server listens on BonjourService.port().
        service = new BonjourService(getActivity());

        try {
            tokenServer = new TokenServer(BonjourService.port(), this::onTokenReceived);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The only action is cancel, and its id 1 is the value onGuidedActionClicked matches to
        // pop this step off the back stack.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1L)
                .title(getString(R.string.cancel))
                .build());
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                View view = super.onCreateView(inflater, container, guidance);
                // Fills the @BindView fields from the inflated guidance view; they stay null until
                // this runs.
                ButterKnife.bind(BonjourFragment.this, view);
                return view;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.bonjour_fragment;
            }

        };
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (1L == action.getId()) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs in the reverse order of onResume: advertising stops first, then the server, then
        // the broadcast receiver.
        tearDownService();
        stopServer();
        unregisterUserReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the server starts, so it is already listening by the
        // time a token can arrive over HTTP.
        registerUserReceiver();
        startService();
        startServer();
    }

    private void registerUserReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.UserChanged");
        AppUtils.registerReceiver(getActivity(), userChangedReceiver, filter);
    }

    private void unregisterUserReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // catching it keeps an early or repeated pause from crashing.
            getActivity().unregisterReceiver(userChangedReceiver);
        } catch (IllegalArgumentException e) {
            // receiver not registered
        }
    }

    private void startService() {
        if (service != null) {
            DebugLog.log("startService");
            service.start();
        }
    }

    private void tearDownService() {
        if (service != null) {
            DebugLog.log("tearDownService");
            service.stop();
        }
    }

    private void startServer() {
        try {
            if (tokenServer != null) {
                // A start failure, such as the port already being in use, is logged and leaves the
                // screen without a working token endpoint.
                tokenServer.start();
                DebugLog.log("startServer");
            }
        } catch (IOException e) {
            DebugLog.error(e);
            e.printStackTrace();
        }
    }

    public void stopServer() {
        if (tokenServer != null) {
            DebugLog.log("tearDownServer");
            tokenServer.stop();
        }
    }

    /**
     * Does nothing while no user is logged in. Once there is one, discovery and the token server
     * are shut down before the UI switches to the account view.
     */
    private void updateAccount() {
        User user = SessionManager.getUser();
        if (user != null) {
            tearDownService();
            stopServer();
            // The label falls back from the user's name to the email, then to the generic done
            // label.
            if (user.hasName())
                accountName.setText(user.name);
            else if (user.hasEmail())
                accountName.setText(user.email);
            else
                accountName.setText(R.string.done_label);

            if (user.hasAvatar()) {
                // Loads the avatar cropped to a circle. Both listener callbacks call
                // onLoginSucceeded, so login completes whether or not the image loads. Returning
                // false lets Glide still apply its own result or error handling.
                Glide.with(this)
                        .load(user.avatar)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                onLoginSucceeded();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                onLoginSucceeded();
                                return false;
                            }
                        })
                        .apply(new RequestOptions().circleCrop())
                        .into(avatarImage);
            } else {
                // With no avatar, an 80 dp green check-mark icon is shown and login completes at
                // once.
                IconicsDrawable iconDrawable =
                        new IconicsDrawable(getActivity())
                                .icon(GoogleMaterial.Icon.gmd_check)
                                .color(ContextCompat.getColor(getActivity(), R.color.md_light_green_700))
                                .sizeDp(80);

                avatarImage.setImageDrawable(iconDrawable);
                onLoginSucceeded();
            }
        }
    }

    private void onTokenReceived(String token) {
        DebugLog.log("Token received");
        // Runs on the HTTP server's thread. The screen does not change here; it changes only when
        // updateAccount runs.
        SessionManager.saveJwt(getActivity(), token);
        SessionManager.refreshToken(getActivity());
    }

    private void onLoginSucceeded() {
        instructionsView.setVisibility(View.GONE);
        accountView.setVisibility(View.VISIBLE);
        // Keeps the account view visible for 2000 ms before closing all guided steps; a
        // no-argument Handler posts to the calling thread's looper.
        new Handler().postDelayed(this::finishGuidedStepSupportFragments, 2000);

        Bundle params = new Bundle();
        params.putString("method", "bonjour");
        params.putBoolean("success", true);
        // analytics is set in SetupFragment.onActivityCreated; the event records bonjour as the
        // method with success true.
        analytics.logEvent("login", params);
    }
}
