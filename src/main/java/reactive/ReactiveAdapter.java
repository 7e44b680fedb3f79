/*
 * Wraps a getter in a Kotlin Lazy, which runs it on first access and caches the result.
 */
package reactive;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class ReactiveAdapter extends AdapterBase {

    /**
     * Passes the getter unchanged to LazyKt.lazy.
     */
    public static <T> Lazy<T> create(Function0<? extends T> getter) {
        return LazyKt.lazy(getter);
    }
}
