package reactive;

public final class ReactiveAdapter extends AdapterBase {

    /**
     * Passes the getter unchanged to DeferredValues.of.
     */
    public static <T> DeferredValue<T> create(b7.a_2<? extends T> getter) {
        return DeferredValues.of(getter);
    }
}
