/*
 * Checks NetworkMonitor and ConnectionQualityManager under AppRule. The probe's callback is
 * delivered on the main looper's thread. With no active network, one NoConnection broadcast is
 * sent and no settings request is made; after the network is restored, the same check sends the
 * GET start request without a GlobalError.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connection.ConnectionQualityManager;
import testing.AppRule;

@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void theProbeAnswersOnTheMainThread() {
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        // The callback records its thread, which the assertion compares with the main looper's.
        ConnectionQualityManager.checkConnection(connected -> answeredOn.set(Thread.currentThread()));
        app.runUntil("probe answered", () -> answeredOn.get() != null);
        assertSame(Looper.getMainLooper().getThread(), answeredOn.get());
    }

    @Test
    public void withoutANetworkTheScreensHearNoConnectionAndNothingLoads() {
        ConnectivityManager connectivity = (ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the no-network case.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkMonitor.checkConnection(app.context);
        app.settle();
        assertEquals(1, app.broadcasts("lormelor.Broadcast.NoConnection").size());
        // No GET start request shows that nothing is loaded while there is no network.
        assertEquals(0, app.backend.hits("GET", "start"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        NetworkMonitor.checkConnection(app.context);
        // Exactly one GET start is awaited, so the earlier offline check did not leave a request
        // queued.
        app.runUntil("settings asked for", () -> app.backend.hits("GET", "start") == 1);
        assertFalse(app.sent("lormelor.Broadcast.GlobalError"));
    }
}
