/*
 * Checks the device limit. The family test account has six devices, so the check answers Limit
 * with all six. After one device is removed, the same check answers Success with the same token,
 * and the check without a token also succeeds. Each call reports through a callback tied to a
 * resumed lifecycle, and the test waits on the app's loop until the callback has run.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendData;
import testing.AppRule;
import ua.lormelor.common.models.DevicesResult;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * The screen the checks are tied to.
     */
    private static class Screen implements LifecycleOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        Screen() {
            // Moving the state straight to RESUMED makes the screen count as active for anything
            // observing this lifecycle, so nothing waits for a start or resume event.
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }

    @Test
    public void moreThanFiveDevicesGiveTheLimitUntilOneIsRemoved() {
        String token = app.signIn("family@example.com", BackendData.TEST_PASSWORD);
        Screen screen = new Screen();

        DevicesResult limit = check(token, screen);
        assertEquals(6, ((DevicesResult.Limit) limit).getDevices().size());

        AtomicBoolean deleted = new AtomicBoolean();
        // The callback returns kotlin.Unit because it is a Kotlin function type called from Java.
        DeviceProvider.removeDeviceWithToken(token, screen.getLifecycle(), "family-tv-1", () -> {
            deleted.set(true);
            return kotlin.Unit.INSTANCE;
        });
        app.runUntil("device removed", deleted::get);
        assertEquals(new DevicesResult.Success(token), check(token, screen));

        AtomicReference<DevicesResult> own = new AtomicReference<>();
        DeviceProvider.observeDevices(screen.getLifecycle(), result -> {
            own.set(result);
            return kotlin.Unit.INSTANCE;
        });
        app.runUntil("devices listed", () -> own.get() != null);
        assertTrue(own.get() instanceof DevicesResult.Success);
    }

    private DevicesResult check(String token, Screen screen) {
        // A new AtomicReference for each call keeps earlier answers out. runUntil blocks until the
        // callback has stored this call's result.
        AtomicReference<DevicesResult> result = new AtomicReference<>();
        DeviceProvider.observeDevicesWithToken(token, screen.getLifecycle(), devices -> {
            result.set(devices);
            return kotlin.Unit.INSTANCE;
        });
        app.runUntil("devices checked", () -> result.get() != null);
        return result.get();
    }
}
