/*
 * Keeps the signed-in session in static fields that every caller shares: the JWT, the current
 * user, and the in-flight and retry state for two network loops. A token enters memory through
 * loadJwt, which reads preferences, or through saveJwt, which stores it, hands it to ApiAuth and
 * starts updateUser. updateUser fetches user info, saves the profile and broadcasts updates; an
 * unauthorized reply sends it through refreshTokenWithCallback. A refreshed token comes back
 * through saveJwt, so the two loops feed each other. Logout asks the server first and then clears
 * the session, with a one-second fallback posted on the main thread.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.common.R;
import ua.lormelor.common.models.User;
import ua.lormelor.common.models.UserInfoResponse;
import ua.lormelor.common.models.UserProfile;
import ua.lormelor.common.models.plans.Plan;
import ua.lormelor.common.models.plans.Subscription;

import api.ApiAuth;
import api.ApiClient;
import api.ApiErrorParser;
import app.connection.ConnectionQualityManager;
import logging.DebugLog;

public class SessionManager {
    private static User user;
    private static String jwt;
    /**
     * Set only when saveJwt gets a non-null context; while it is 0, refreshTokenIfStale never
     * refreshes.
     */
    private static long lastTokenRefreshAt = 0;
    /**
     * Posts to the main looper; only the delayed logout fallback uses it, and
     * removeCallbacksAndMessages(null) wipes every pending post on it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean userUpdating;
    /**
     * Marks that preferences were read once, so loadJwt does not read them again after finding no
     * token or after clearSession sets jwt to null.
     */
    private static boolean jwtLoaded;

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes.
     */
    private static final long STALE_JWT_THRESHOLD_MS = 20 * 60 * 1000;

    public static void refreshTokenIfStale(Context context) {
        long now = System.currentTimeMillis();
        // The comparison is strict: a token saved at t is refreshed when this is called at t +
        // 1,200,001 ms, but not at exactly t + 1,200,000.
        if (lastTokenRefreshAt > 0 && (now - lastTokenRefreshAt) > STALE_JWT_THRESHOLD_MS) {
            refreshToken(context);
        }
    }

    private static boolean tokenRefreshing;
    /**
     * Both limits are checked with '>', so counts 0 through 5 still run: one first try plus five
     * retries, six requests in all. userRetryCount goes back to 0 only in saveJwt.
     */
    private static int userRetryCount;
    private static int tokenRetryCount;
    private static final int TOKEN_REFRESH_MAX_RETRIES = 5;
    private static final int USER_UPDATE_MAX_RETRIES = 5;


    /**
     * Returns without a request when there is no JWT, when retries are used up, or while a request
     * is already in flight.
     */
    public static void updateUser(@NonNull Context context) {
        if (jwt == null) {
            return;
        }
        if (userRetryCount > USER_UPDATE_MAX_RETRIES) {
            return;
        }
        DebugLog.log("Will updateUser");
        if (userUpdating) {
            return;
        }
        // Each callback clears this flag before it retries, so the recursive updateUser call is
        // not turned away.
        userUpdating = true;
        ApiClient.getUserInfo(new Callback<UserInfoResponse>() {
            @Override
            public void onResponse(Call<UserInfoResponse> call, Response<UserInfoResponse> response) {
                userUpdating = false;
                UserInfoResponse userInfoResponse = response.body();
                if (userInfoResponse != null) {
                    // Detect subscription change → immediately refresh config
                    handleSubscriptionChange(userInfoResponse.getUser(), context);
                    // -1 stands for no previous user, so the first successful load also broadcasts
                    // UserChanged.
                    int oldUserId = user != null ? user.id : -1;
                    user = userInfoResponse.getUser();
                    saveUserProfile(context);
                    context.sendBroadcast(new Intent("lormelor.Broadcast.UserUpdated"));
                    if (oldUserId != userInfoResponse.getUser().id) {
                        // User changed!!!
                        context.sendBroadcast(new Intent("lormelor.Broadcast.UserChanged"));
                    }
                } else if (ApiErrorParser.isUnauthorized(response)) {
                    // A refresh that succeeds goes through saveJwt, and saveJwt has already
                    // started updateUser. The retry below then finds userUpdating set and returns,
                    // though it still counts one retry.
                    refreshTokenWithCallback(context, new TokenCallback() {
                        @Override
                        public void onTokenRefreshFailed() {
                            logout(context);
                        }

                        @Override
                        public void onTokenRefreshed() {
                            DebugLog.log("Will rretry updateUser");
                            userRetryCount++;
                            updateUser(context);
                        }
                    });
                } else {
                    // Any other reply without a body is retried at once, with no delay; only the
                    // retry count stops the loop.
                    DebugLog.log("Will rretry updateUser");
                    userRetryCount++;
                    updateUser(context);
                }
            }

            @Override
            public void onFailure(Call<UserInfoResponse> call, Throwable t) {
                DebugLog.log("Will rretry updateUser");
                userUpdating = false;
                userRetryCount++;
                updateUser(context);
                // The retry starts before the connection check, so error reporting runs alongside
                // the new request.
                ConnectionQualityManager.checkConnection(connected -> handleError(t, context, connected));
            }

            // With a connection, a timeout is reported as "timeout" with code 0 and any other
            // error with its message and code -1. Without one, a no-connection report is made
            // instead.
            private void handleError(Throwable t, @NonNull Context context, boolean connected) {
                if (connected) {
                    if (t instanceof SocketTimeoutException) {
                        ApiErrorParser.reportError(context, "timeout", 0, "user");
                    } else {
                        String msg = t.getMessage();
                        ApiErrorParser.reportError(context, msg, -1, "user");
                    }
                } else {
                    ApiErrorParser.reportNoConnection(context);
                }
            }
        });
    }

    /**
     * Compares the subscription lists only by whether each is null and by their size. Swapping one
     * plan for another keeps the same count and does not update the config. With no previous user,
     * nothing is compared.
     */
    private static void handleSubscriptionChange(User newUser, @NonNull Context context) {
        User oldUser = getUser();
        if (oldUser == null) return;
        boolean changed = (oldUser.getSubscriptions() == null && newUser.getSubscriptions() != null)
                || (oldUser.getSubscriptions() != null && newUser.getSubscriptions() == null)
                || (oldUser.getSubscriptions() != null && newUser.getSubscriptions() != null
                && oldUser.getSubscriptions().size() != newUser.getSubscriptions().size());
        if (changed) {
            VodConfigProvider.updateConfig(context);
        }
    }

    public static void clearUserProfile(@NonNull Context context) {
        // Removes only the stored profile; the stored JWT stays until clearSession runs.
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("lormelor.user.profile");
        editor.apply();
    }

    /**
     * User on a 7-day trial period?
     */
    public static boolean isInTrial() {
        if (user == null) {
            return false;
        }
        boolean result = false;
        Date now = new Date();
        // toDays truncates. A trial that started 7 days and 23 hours ago gives 7 and still counts;
        // one that started 8 days ago gives 8 and does not. trialStartedAt must not be null.
        long msDiff = now.getTime() - user.trialStartedAt.getTime();
        long daysDiff = TimeUnit.MILLISECONDS.toDays(msDiff);
        if (daysDiff <= 7) {
            result = true;
        }
        return result;
    }

    @Nullable
    public static String loadJwt(@NonNull Context context) {
        // Preferences are read only on the first call while no token is in memory. Every other
        // call pushes the in-memory value to ApiAuth and returns it, even when that value is null
        // after clearSession.
        if (jwt == null && !jwtLoaded) {
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
            String savedJwt = settings.getString("lormelor.user.jwt", null);
            jwtLoaded = true;
            if (savedJwt != null) {
                jwt = savedJwt;
                ApiAuth.setToken(savedJwt);
                return savedJwt;
            }
        } else {
            ApiAuth.setToken(jwt);
            return jwt;
        }

        return null;
    }

    @Nullable
    public static UserProfile loadUserProfile(@NonNull Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
        // A missing profile yields an empty string, and that string goes to Gson unchanged.
        String json = settings.getString("lormelor.user.profile", "");

        Gson gson = new Gson();
        return gson.fromJson(json, UserProfile.class);
    }

    /**
     * Plan id 0 is always included. Any other plan is added once for each unexpired subscription
     * with a matching planId, so a plan can appear more than once. Without plans, the list is
     * empty.
     */
    public static ArrayList<Plan> getAvailablePlans() {
        ArrayList<Plan> result = new ArrayList<>();

        if (PlanRepository.getPlans() == null) {
            return result;
        }

        Date currentDate = new Date();

        for (Plan plan : PlanRepository.getPlans()) {
            if (plan.getId() == 0) {
                result.add(plan);
            }

            if (SessionManager.user != null) {
                for (Subscription subscription : SessionManager.user.subscriptions) {
                    // A subscription whose expiry equals the current time is not counted, because
                    // before is strict.
                    if (currentDate.before(subscription.getExpiresAt()) && subscription.getPlanId() == plan.getId()) {
                        result.add(plan);
                    }
                }
            }
        }

        return result;
    }

    @Nullable
    public static User getUser() {
        return user;
    }

    public static boolean isTokenRefreshing() {
        return tokenRefreshing;
    }

    public static void logout(Context context) {
        performLogout(context, false);
    }

    /**
     * When a user is known, the server reply and the one-second fallback both lead to
     * clearSession, and the reply cancels the fallback if it is still pending. Without a user,
     * only the fallback runs.
     */
    public static void performLogout(final Context context, final boolean silent) {
        // Sign out on server
        if (user != null) {
            DebugLog.log("logaut: userID %s", user.id);
            ApiClient.logout(user.id, new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    mainHandler.removeCallbacksAndMessages(null);
                    clearSession(context, silent);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    mainHandler.removeCallbacksAndMessages(null);
                    clearSession(context, silent);
                }
            });
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearSession(context, silent);
            }
        }, 1000);
    }

    /**
     * Drops the in-memory token and user and the stored JWT, but keeps the stored profile.
     * UserChanged is broadcast unless silent is set.
     */
    public static void clearSession(Context context, boolean silent) {
        ApiAuth.setToken(null);
        jwt = null;
        user = null;

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("lormelor.user.jwt");
        editor.apply();

        if (!silent) {
            context.sendBroadcast(new Intent("lormelor.Broadcast.UserChanged"));
        }
    }

    private static void saveUserProfile(@NonNull Context context) {
        // Pairs the JWT in memory at this moment with the current user.
        UserProfile userProfile = new UserProfile(SessionManager.jwt, user);
        Gson gson = new Gson();
        String json = gson.toJson(userProfile);

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lormelor.user.profile", json);
        editor.apply();
    }

    public static void refreshToken(@NonNull Context context) {
        refreshTokenWithCallback(context, null);
    }

    public interface TokenCallback {
        void onTokenRefreshFailed();
        void onTokenRefreshed();
    }

    /**
     * The callback gets onTokenRefreshFailed when there is no JWT or when retries run out. A call
     * dropped because a refresh is already running never hears back.
     */
    public static void refreshTokenWithCallback(@NonNull Context context, TokenCallback callback) {
        if (jwt == null) {
            tokenRetryCount = 0;
            tokenRefreshing = false;
            if (callback != null) callback.onTokenRefreshFailed();
            return;
        }
        if (tokenRefreshing) {
            return;
        }
        // The counter is reset to 0 before reporting, so a later refresh gets a fresh set of six
        // attempts.
        if (tokenRetryCount > TOKEN_REFRESH_MAX_RETRIES) {
            tokenRetryCount = 0;
            tokenRefreshing = false;
            if (callback != null) callback.onTokenRefreshFailed();
            return;
        }
        tokenRefreshing = true;
        ApiClient.refreshToken(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                tokenRefreshing = false;
                // An unauthorized reply logs out without telling the callback.
                if (ApiErrorParser.isUnauthorized(response)) {
                    logout(context);
                } else {
                    Map<String, String> body = response.body();
                    if (body != null) {
                        String token = body.get("token");
                        if (token != null && token.length() > 0) {
                            tokenRetryCount = 0;
                            // saveJwt sets lastTokenRefreshAt, resets userRetryCount and starts
                            // updateUser before the callback below runs.
                            saveJwt(context, token);
                            if (callback != null) callback.onTokenRefreshed();
                            context.sendBroadcast(new Intent("lormelor.Broadcast.JWTUpdated"));
                            VodConfigProvider.clearAndUpdate(context);
                        } else {
                            DebugLog.log("Will rretry refreshToken");
                            tokenRetryCount++;
                            refreshTokenWithCallback(context, callback);
                        }
                    } else {
                        // A missing body counts as a failed attempt, just like an empty token.
                        tokenRetryCount++;
                        refreshTokenWithCallback(context, callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                tokenRefreshing = false;
                DebugLog.log("Will rretry refreshToken");
                tokenRetryCount++;
                refreshTokenWithCallback(context, callback);
                ConnectionQualityManager.checkConnection(connected -> handleError(t, context, connected));
            }

            private void handleError(Throwable t, @NonNull Context context, boolean connected) {
                if (connected) {
                    if (t instanceof SocketTimeoutException) {
                        ApiErrorParser.reportError(context, "timeout", 0, "token");
                    } else {
                        String msg = t.getMessage();
                        ApiErrorParser.reportError(context, msg, -1, "token");
                    }
                } else {
                    ApiErrorParser.reportNoConnection(context);
                }
            }
        });
    }

    public static void saveJwt(@Nullable Context context, String jwt) {
        // The token always reaches memory and ApiAuth. With a null context, it is not stored, the
        // refresh time is not updated and no user fetch starts.
        SessionManager.jwt = jwt;
        ApiAuth.setToken(jwt);

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lormelor.user.jwt", jwt);
            editor.apply();
            lastTokenRefreshAt = System.currentTimeMillis();
            userRetryCount = 0;
            // fetch user info, now we know jwt
            updateUser(context);
        }
    }
}
