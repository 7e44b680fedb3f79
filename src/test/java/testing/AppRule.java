package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import api.ApiClient;
import app.channels.ChannelRepository;
import app.channels.IspManager;
import app.channels.LiteProgramCache;
import app.channels.ProgramRepository;
import app.channels.SessionManager;
import app.channels.TopBannerCache;
import backend.BackendServer;
import backend.BackendData;
import network.NetworkMonitor;
import ua.lormelor.androidtv.App;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A test of the app (App, as the manifest starts it under Robolectric) against the backend
 * stand-in, started afresh for each test on backend.port:
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class SomethingTest {
 *     &#64;Rule public final AppRule app = new AppRule();
 *
 *     &#64;Test public void loads() {
 *         app.backend.data.clockOffsetMillis = ...;   // shape the backend's data first
 *         app.start();                                 // what the launcher does on its network event
 *         app.runUntil("app ready", App::isReady);     // network answers arrive on the main looper
 *         assertTrue(app.sent("lormelor.Broadcast.AppStateChanged"));
 *     }
 * }
 * </pre>
 *
 * Robolectric keeps the app's static state from test to test, so before and after each test the
 * rule lets running requests finish, signs out and clears the app's caches with the app's own
 * methods; ProgramRepository's programmes, which the app never drops, are cleared by reflection,
 * as is the session's memory for a cold start (restart).
 * PlanRepository's plans stay (replaced at each load).
 * Backend endpoints of an area are added in a routes class registered in BackendServer's
 * constructor.
 */
public class AppRule extends ExternalResource {
    public static final int PORT = Integer.getInteger("backend.port", 8765);
    private static final long TIMEOUT_MS = 15000;

    public Application context;
    public BackendServer backend;

    @Override
    protected void before() throws Exception {
        context = RuntimeEnvironment.getApplication();
        VideoDecoder.install();
        backend = startBackend();
        resetApp();
        shadowOf(context).clearBroadcastIntents();
    }

    @Override
    protected void after() {
        try {
            resetApp();
        } finally {
            backend.stop();
        }
    }

    /**
     * Another test run on this machine may hold the port for a while: wait for it.
     */
    private static BackendServer startBackend() throws Exception {
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return new BackendServer(PORT).start();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * The launcher's network event: loads the user (with a saved token) and the settings, after
     * which the app loads the rest by itself.
     */
    public void start() {
        NetworkMonitor.checkConnection(context);
    }

    /**
     * Signs in as the app does after a login screen: the backend's login call, then the token
     * saved in the session (which loads the user).
     */
    public String signIn(String email, String password) {
        AtomicReference<Response<Map<String, String>>> answer = new AtomicReference<>();
        ApiClient.login(Map.of("email", email, "password", password), new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        runUntil("login answered", () -> answer.get() != null);
        String token = answer.get().body().get("token");
        SessionManager.saveJwt(context, token);
        runUntil("user loaded", () -> SessionManager.getUser() != null);
        return token;
    }

    public String signIn() {
        return signIn(BackendData.TEST_EMAIL, BackendData.TEST_PASSWORD);
    }

    /**
     * Runs the main looper (where network answers and broadcasts arrive), moving its clock on with
     * real time, until the condition holds; fails after 15 s.
     */
    public void runUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for: " + what);
            }
        }
    }

    /**
     * Runs the main looper until the backend has had no request for a while.
     */
    public void settle() {
        runUntil("backend quiet", () -> !backend.busy(300));
    }

    /**
     * The broadcasts the app sent since the test began, by action.
     */
    public List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    public boolean sent(String action) {
        return !broadcasts(action).isEmpty();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets running requests finish, signs out (as the app does: the server's logout raced against
     * a 1 s local clear) and clears the caches of the channels, programmes, banners and provider, so the app is not ready.
     */
    private void resetApp() {
        settle();
        if (SessionManager.getUser() != null || SessionManager.loadJwt(context) != null) {
            SessionManager.performLogout(context, true);
            shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
            settle();
        }
        clearCaches();
    }

    private void clearCaches() {
        ChannelRepository.reset();
        LiteProgramCache.reset();
        clearStatic(ProgramRepository.class, "programsByChannel");
        TopBannerCache.clear();
        IspManager.resetProvider();
        App.updateReadyState();
    }

    /**
     * A cold start with the preferences kept: the session's user and token and the caches are
     * dropped, as a new process has them, and the token is loaded as App.onCreate loads it.
     */
    public void restart() {
        settle();
        clearStatic(SessionManager.class, "user");
        clearStatic(SessionManager.class, "jwt");
        clearStatic(SessionManager.class, "jwtLoaded");
        clearCaches();
        SessionManager.loadJwt(context);
    }

    /**
     * Clears a static field the app has no reset for: a map is emptied, anything else set to its
     * null or false.
     */
    private static void clearStatic(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            if (Map.class.isAssignableFrom(field.getType())) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
