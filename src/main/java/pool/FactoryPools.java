package pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Pools for factory objects
 */
public final class FactoryPools {
  /**
   * Poolable objects are not reset apart from their in-pool flag, so callers must clear their own
   * state.
   */
  public static <T extends Poolable> Pool<T> createPool(int size, Factory<T> factory) {
    return createResettingPool(new SynchronizedPool<>(size), factory);
  }

  /**
   * Default capacity is 20 lists.
   */
  public static <T> Pool<List<T>> createDefaultListPool() {
    return createListPool(20);
  }
  
  public static <T> Pool<List<T>> createListPool(int size) {
      return wrapWithResetter(new SynchronizedPool<List<T>>(size),
            new Factory<List<T>>() {
              @Override
              public List<T> create() {
                return new ArrayList<T>();
              }
            },
            new Resetter<List<T>>() {
              @Override
              public void reset(List<T> object) {
                // Lists are cleared on release, so lists handed out start empty.
                object.clear();
              }
            });
  }

  private static <T extends Poolable> Pool<T> createResettingPool(
      Pool<T> pool, Factory<T> factory) {
    return wrapWithResetter(pool, factory, FactoryPools.<T>noOpResetter());
  }

  private static <T> Pool<T> wrapWithResetter(
      Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool<>(pool, factory, resetter);
  }

  private static final class FactoryPool<T> implements Pool<T> {

    private final Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    FactoryPool(
        Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // A null from the wrapped pool means none is available, so a fresh instance comes from the
      // factory instead.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        // The check avoids building the log string when verbose logging is off.
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // The flag is cleared on every acquire, including for freshly created objects.
      if (result instanceof Poolable) {
        ((Poolable) result).getPoolableState().setInPool(false /*isInPool*/);
      }
      return result;
    }

    /**
     * Marks the object, resets it, then stores it, in that order. The wrapped pool's result is
     * returned as is.
     */
    @Override
    public boolean release(T instance) {
      if (instance instanceof Poolable) {
        ((Poolable) instance).getPoolableState().setInPool(true /*isInPool*/);
      }
      resetter.reset(instance);
      return pool.release(instance);
    }
  }

  /**
   * An object that carries a pool state, marked when it is released to or acquired from a pool.
   */
  public interface Poolable {
    /**
     * Returns the pool state of this object.
     */
    PoolableState getPoolableState();
  }

  /** Creates new instances of the given type of object. */
  public interface Factory<T> {
    /**
     * Create an object of the given type.
     *
     * @return A new object of the given type.
     */
    T create();
  }

  /**
   * Called before objects are re-added to a pool to allow the objects to reset internal state.
   */
  public interface Resetter<T> {
    void reset(T instance);
  }

  /**
   * One shared instance serves every type. The unchecked cast in noOpResetter cannot fail at use
   * because reset never touches its argument.
   */
  private static final Resetter<Object> NOOP_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(Object instance) {
          // Do nothing.
        }
      };

  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> noOpResetter() {
    return (Resetter<T>) NOOP_RESETTER;
  }
}
