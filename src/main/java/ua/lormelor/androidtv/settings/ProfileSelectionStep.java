package ua.lormelor.androidtv.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;
import ua.lormelor.common.models.UserProfile;

import app.channels.SessionManager;
import api.ApiAuth;
import api.ApiClient;
import logging.DebugLog;

/**
 * Offers three choices keyed by action ids 1011, 1012 and 1013. Only the 1011 row is filled in
 * from the saved profile, in x0 and again in r0 once the avatar arrives.
 */
public class ProfileSelectionStep extends SetupFragment {
    private GuidedAction lastProfileAction;
    private UserProfile profile;

    /**
     * Sends the saved profile's JWT as a bearer token. The result is only logged, so a failed call
     * never holds back the navigation that follows. The profile field must already be loaded by
     * x0.
     */
    private void deleteDevice() {
        ApiClient.d("Bearer " + profile.getJwt(), ApiAuth.l(), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                DebugLog.a("delDevice: code %s", response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                DebugLog.f(t, "delDevice");
            }
        });
    }

    @Override
    public void A2(GuidedAction action) {
        if (action.c() == 1011) {
            GuidedStepSupportFragment.R1(I(), new DeviceCheckFragment());
        } else if (action.c() == 1012) {
            deleteDevice();
            GuidedStepSupportFragment.R1(I(), new LoginMethodsStep());
        } else if (action.c() == 1013) {
            // The stored profile is cleared first, but deleteDevice reads the profile field loaded
            // in x0, so it still has the JWT to send.
            SessionManager.clearUserProfile(x1());
            deleteDevice();
            x1().finish();
            N1(new Intent(x1(), LogInActivity.class));
        }
    }

    @Override
    protected String getBreadcrumb() {
        return a0(R.string.profile_selection_hint);
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.profile_selection_title);
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);

        if (t() == null) return;

        // The avatar loads asynchronously, so the 1011 row first appears without it. The row index
        // is looked up again inside the callback rather than captured here.
        if (profile != null && profile.getUser() != null && profile.getUser().avatar != null) {
            Glide.with(t())
                    .load(profile.getUser().avatar)
                    .apply(RequestOptions.r0())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            int index = Z1(1011);
                            e2().get(index).f(resource);
                            r2(index);
                        }
                    });
        }
    }

    /**
     * x0 and r0 both find the first row by id 1011, so that id must not change.
     */
    @Override
    public void t2(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Last profile
        lastProfileAction = new GuidedAction.Builder(t())
                .s("Last profile")
                .l(true)
                .m(1011)
                .t();
        actions.add(lastProfileAction);

        actions.add(new GuidedAction.Builder(t())
                .r(R.string.profile_login_other_account_button)
                .l(true)
                .m(1012)
                .t());

        actions.add(new GuidedAction.Builder(t())
                .r(R.string.profile_logout_all_accounts_button)
                .l(false)
                .m(1013)
                .t());
    }

    @Override
    public void x0(Bundle savedInstanceState) {
        super.x0(savedInstanceState);

        FragmentActivity context = t();
        if (context == null) {
            return;
        }

        profile = SessionManager.loadUserProfile(context);

        // The code below needs both the user and the JWT. A partial profile is handled the same
        // way as having none.
        if (profile == null || profile.getUser() == null || profile.getJwt() == null) {
            a2();

            return;
        }

        User user = profile.getUser();
        String jwt = profile.getJwt();

        int index = Z1(1011);

        GuidedAction action = e2().get(index);

        String title;
        String description = null;

        // Title priority is name, then phone, then email, then "Last profile". The email goes in
        // the description only when a name is shown. For example, an empty name with a phone gives
        // the phone as the title and no description.
        if (user.name != null && user.name.length() > 0) {
            title = user.name;

            if (user.email != null && user.email.length() > 0) {
                description = user.email;
            }
        } else if (user.hasPhone()) {
            title = user.phone;
        } else if (user.email != null && user.email.length() > 0) {
            title = user.email;
        } else {
            title = "Last profile";
        }

        action.R(title);

        if (description != null) {
            action.M(description);
        } else {
            action.M(null);
        }

        r2(index);
    }
}
