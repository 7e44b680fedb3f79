/*
 * Checks FactoryPools: items come from the factory only when the pool is empty, released items are
 * flagged as pooled and handed out again, the list pool empties a list on release, and a pool of
 * four serves four threads without giving one item to two threads at once.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.core.util.Pools.Pool;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FactoryPoolsTest {
    /**
     * A poolable item whose busy flag shows whether some thread currently holds it.
     */
    static final class Item implements FactoryPools.Poolable {
        final PoolableState state = new PoolableState();
        final AtomicBoolean busy = new AtomicBoolean();

        @Override
        public PoolableState getPoolableState() {
            return state;
        }
    }

    /**
     * Counts factory calls, that is, items newly created rather than taken from the pool.
     */
    private final AtomicInteger created = new AtomicInteger();

    private Pool<Item> itemPool(int size) {
        return FactoryPools.createPool(size, () -> {
            created.incrementAndGet();
            return new Item();
        });
    }

    @Test
    public void acquiresFromFactoryReleasesResetAndReuses() {
        Pool<Item> pool = itemPool(2);
        Item item = pool.acquire();
        // After release the item's state reports it is in the pool; acquire hands back the same
        // object and clears that flag.
        assertTrue(pool.release(item));
        assertTrue(item.state.isInPool());
        assertSame(item, pool.acquire());
        assertFalse(item.state.isInPool());
        // One creation for an acquire, release and acquire shows the second acquire reused the
        // item.
        assertEquals(1, created.get());

        Pool<List<String>> lists = FactoryPools.createListPool(1);
        List<String> list = lists.acquire();
        list.add("x");
        lists.release(list);
        assertSame(list, lists.acquire());
        // The list comes back as the same object but empty, so release clears it.
        assertTrue(list.isEmpty());
    }

    @Test
    public void threadSafePoolServesSeveralThreads() throws Exception {
        Pool<Item> pool = itemPool(4);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            runs.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    Item item = pool.acquire();
                    // compareAndSet fails if another thread holds the same item at the same time,
                    // which would fail the test.
                    assertTrue(item.busy.compareAndSet(false, true));
                    item.busy.set(false);
                    pool.release(item);
                }
            }));
        }
        for (Future<?> run : runs) {
            // get rethrows a worker's failed assertion wrapped in an ExecutionException, so
            // failures in the threads fail the test.
            run.get();
        }
        threads.shutdown();
        // Each thread holds at most one item at a time, so four threads never need more than the
        // four items the pool keeps.
        assertTrue(created.get() <= 4);
    }
}
