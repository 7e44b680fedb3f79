/*
 * Runs SessionManager through a whole session against the test backend via AppRule: sign-in,
 * replacement of a stale token, a cold start from saved preferences, logout, the plans a user may
 * watch, and the trial window. setStatic writes SessionManager's static fields by reflection to
 * age the token or empty the in-memory session. A renamed field makes getDeclaredField throw
 * NoSuchFieldException and fails the test.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiAuth;
import backend.BackendData;
import testing.AppRule;
import ua.lormelor.common.R;
import ua.lormelor.common.models.plans.Plan;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void signInRefreshColdStartAndLogout() throws Exception {
        String token = app.signIn();
        assertTrue(app.sent("lormelor.Broadcast.UserChanged"));
        // settle lets the requests that follow sign-in finish before the saved preference is read.
        app.settle();
        assertEquals(token, prefs().getString("lormelor.user.jwt", null));

        // A token older than 20 minutes is replaced.
        setStatic("lastTokenRefreshAt", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(21));
        SessionManager.refreshTokenIfStale(app.context);
        // The refresh is asynchronous, so completion is detected by the JWTUpdated broadcast
        // rather than by a return value.
        app.runUntil("token refreshed", () -> app.sent("lormelor.Broadcast.JWTUpdated"));
        app.settle();
        String refreshed = ApiAuth.getAccessToken();
        assertNotEquals(token, refreshed);
        // The backend no longer holds a session for the old token once it has been replaced.
        assertNull(app.backend.data.session(token));

        // A new process has nothing in memory: the saved token and then the user come back.
        setStatic("jwt", null);
        setStatic("user", null);
        setStatic("jwtLoaded", false);
        // loadJwt reads the token back from preferences, and start() then sends the network event
        // that loads the user with that token.
        SessionManager.loadJwt(app.context);
        app.start();
        app.runUntil("user restored", () -> SessionManager.getUser() != null);
        // The restored token is the refreshed one, which shows the refresh was written to
        // preferences.
        assertEquals(refreshed, ApiAuth.getAccessToken());

        SessionManager.logout(app.context);
        app.runUntil("signed out", () -> SessionManager.getUser() == null);
        // Logout clears the user on the looper, while the server call may still be running; settle
        // waits for it before the backend-side session is checked.
        app.settle();
        assertNull(ApiAuth.getAccessToken());
        assertNull(prefs().getString("lormelor.user.jwt", null));
        assertNull(app.backend.data.session(refreshed));
    }

    @Test
    public void onlyActiveSubscriptionsAndTheFreePlanAreWatchable() {
        app.start();
        app.runUntil("app ready", () -> PlanRepository.getPlans() != null);
        // With nobody signed in, only plan id 0 is offered.
        assertEquals(List.of(0), planIds());

        BackendData.User viewer = app.backend.data.findUser(BackendData.TEST_EMAIL, null);
        // The subscription is added to the backend's user before sign-in, so the user loaded at
        // sign-in carries it.
        viewer.subscriptions.add(new BackendData.Subscription(72, 4, "Premium", new Date(System.currentTimeMillis() - 1000)));
        app.signIn();
        assertEquals(List.of(0, 1), planIds());
        assertFalse(SessionManager.isInTrial());
    }

    @Test
    public void theTrialLastsSevenDays() {
        BackendData.User viewer = app.backend.data.findUser(BackendData.TEST_EMAIL, null);
        // The trial started seven days minus 60000 ms (one minute) ago, so it is still one minute
        // inside the seven-day window.
        viewer.trialStartedAt = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) + 60000);
        app.signIn();
        assertTrue(SessionManager.isInTrial());
    }

    /**
     * Plan ids in the order getAvailablePlans returns them, so assertions also check order.
     */
    private List<Integer> planIds() {
        List<Integer> ids = new ArrayList<>();
        for (Plan plan : SessionManager.getAvailablePlans()) {
            ids.add(plan.getId());
        }
        return ids;
    }

    private android.content.SharedPreferences prefs() {
        return app.context.getSharedPreferences(app.context.getString(R.string.prefs_key), Context.MODE_PRIVATE);
    }

    /**
     * The null target works because the field is static; setAccessible allows the write whatever
     * the field's visibility.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = SessionManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
