package pool;

/**
 * Stand-in for the image library's pool state of a pooled object (its own setter is not public).
 * Own code, written from pool/FactoryPools: records whether the object is in a pool.
 */
public final class PoolableState {
    private boolean inPool;

    public void setInPool(boolean inPool) {
        this.inPool = inPool;
    }

    public boolean isInPool() {
        return inPool;
    }
}
