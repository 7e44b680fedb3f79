/*
 * Checks that ReactiveAdapter.create returns a Lazy whose getter is not called when the Lazy is
 * created. The getter runs on the first getValue, and that value is kept for later calls.
 */
package reactive;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Lazy;
import org.junit.Test;

public class ReactiveAdapterTest {
    @Test
    public void getterRunsOnceOnFirstUse() {
        AtomicInteger calls = new AtomicInteger();
        Lazy<String> value = ReactiveAdapter.create(() -> "v" + calls.incrementAndGet());
        // Zero calls before getValue shows creation does not run the getter.
        assertEquals(0, calls.get());
        assertEquals("v1", value.getValue());
        assertEquals("v1", value.getValue());
        assertEquals(1, calls.get());
    }
}
