/*
 * Lets the user continue with the saved profile, log in with another account, or log out of all
 * accounts. onCreate loads the saved profile and closes the guided flow when it lacks a user or a
 * JWT. Otherwise it retitles the first row from the user's name, phone or email. onActivityCreated
 * then loads the avatar and sets it as that row's icon. The other two choices ask the server to
 * delete this device, using the saved JWT, before moving on.
 */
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
 * from the saved profile, in onCreate and again in onActivityCreated once the avatar arrives.
 */
public class ProfileSelectionStep extends SetupFragment {
    private GuidedAction lastProfileAction;
    /**
     * Loaded in onCreate and read later by deleteDevice and by the avatar load. It stays null when
     * no activity was available in onCreate.
     */
    private UserProfile profile;

    /**
     * Sends the saved profile's JWT as a bearer token. The result is only logged, so a failed call
     * never holds back the navigation that follows. The profile field must already be loaded by
     * onCreate.
     */
    private void deleteDevice() {
        ApiClient.deleteDevice("Bearer " + profile.getJwt(), ApiAuth.getDeviceUuid(), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                DebugLog.debug("delDevice: code %s", response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                DebugLog.logError(t, "delDevice");
            }
        });
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == 1011) {
            // Continuing with the last profile goes to DeviceCheckFragment and deletes no device.
            GuidedStepSupportFragment.add(getFragmentManager(), new DeviceCheckFragment());
        } else if (action.getId() == 1012) {
            // The delete request is only started here; LoginMethodsStep opens without waiting for
            // its answer.
            deleteDevice();
            GuidedStepSupportFragment.add(getFragmentManager(), new LoginMethodsStep());
        } else if (action.getId() == 1013) {
            // The stored profile is cleared first, but deleteDevice reads the profile field loaded
            // in onCreate, so it still has the JWT to send.
            SessionManager.clearUserProfile(requireActivity());
            deleteDevice();
            // finish only requests the activity's teardown, so the fragment is still attached for
            // the startActivity call that follows.
            requireActivity().finish();
            startActivity(new Intent(requireActivity(), LogInActivity.class));
        }
    }

    @Override
    protected String getBreadcrumb() {
        return getString(R.string.profile_selection_hint);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.profile_selection_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) return;

        // Skipped when onCreate loaded no profile or the user has no avatar; the row then keeps no
        // icon.
        if (profile != null && profile.getUser() != null && profile.getUser().avatar != null) {
            // The image is circle-cropped before it reaches the target.
            Glide.with(getActivity())
                    .load(profile.getUser().avatar)
                    .apply(RequestOptions.circleCropTransform())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Runs when Glide delivers the image. The row is found by id again,
                            // and notifyActionChanged redraws it with the new icon.
                            int index = findActionPositionById(1011);
                            getActions().get(index).setIcon(resource);
                            notifyActionChanged(index);
                        }
                    });
        }
    }

    /**
     * onCreate and onActivityCreated both find the first row by id 1011, so that id must not change.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Last profile
        lastProfileAction = new GuidedAction.Builder(getActivity())
                .title("Last profile")
                .hasNext(true)
                .id(1011)
                .build();
        // The fixed "Last profile" title stays only when onCreate finds no name, phone or email.
        actions.add(lastProfileAction);

        actions.add(new GuidedAction.Builder(getActivity())
                .title(R.string.profile_login_other_account_button)
                .hasNext(true)
                .id(1012)
                .build());

        // hasNext is false on this row because it finishes the activity instead of opening another
        // step.
        actions.add(new GuidedAction.Builder(getActivity())
                .title(R.string.profile_logout_all_accounts_button)
                .hasNext(false)
                .id(1013)
                .build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        profile = SessionManager.loadUserProfile(activity);

        // A null profile, or one without a user or a JWT, ends the whole guided flow before any
        // row is changed.
        if (profile == null || profile.getUser() == null || profile.getJwt() == null) {
            finishGuidedStepSupportFragments();

            return;
        }

        User user = profile.getUser();

        // super.onCreate has already run onCreateActions, so the 1011 row exists here.
        int index = findActionPositionById(1011);

        GuidedAction action = getActions().get(index);

        String title;
        String description = null;

        // A non-empty name wins, with a non-empty email as description. Otherwise the title is the
        // phone when hasPhone is true, then a non-empty email, then "Last profile". A user with no
        // name, a phone and an email gets the phone as title and no description.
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

        action.setTitle(title);

        // A null description clears any text the row had before.
        action.setDescription(description);

        notifyActionChanged(index);
    }
}
