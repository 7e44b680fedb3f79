/*
 * Checks TimeoutCanceller when its run() is called directly, without a timer: an unfinished future
 * is cancelled and the timeout action runs once, while a completed future is left alone and the
 * action is not run.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeoutCancellerTest {
    @Test
    public void cancelsUnfinishedFutureAndRunsActionLeavesFinishedOneAlone() {
        AtomicInteger timeouts = new AtomicInteger();
        CompletableFuture<String> running = new CompletableFuture<>();
        // run() is called here as a timer would call it at the deadline.
        new TimeoutCanceller(running, timeouts::incrementAndGet).run();
        assertTrue(running.isCancelled());
        assertEquals(1, timeouts.get());

        CompletableFuture<String> finished = CompletableFuture.completedFuture("done");
        new TimeoutCanceller(finished, timeouts::incrementAndGet).run();
        assertFalse(finished.isCancelled());
        // The counter is still 1 from the first case, so the action did not run for the completed
        // future.
        assertEquals(1, timeouts.get());
    }
}
