package app.tv.cards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.d_2;
import androidx.leanback.widget.f1_2;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 */
public abstract class CardPresenter <T extends d_2> extends f1_2 {

    private final Context context;

    public CardPresenter(Context context) {
        this.context = context;
    }

    /**
     * Final, so subclasses supply views only through createView; the unchecked casts in the other
     * overrides rely on every holder wrapping a T built here.
     */
    @Override
    public final f1_2.a_2 e(ViewGroup parent) {
        T view = createView();
        return new f1_2.a_2(view);
    }

    /**
     * Creates a view. Called by {@link #e}.
     */
    protected abstract T createView();

    @Override
    public final void c(f1_2.a_2 viewHolder, Object item) {
        bindItem(item, (T) viewHolder.o);
    }

    /**
     * Binds the given Item object to the view. Called by {@link #c}.
     */
    public abstract void bindItem(Object item, T view);

    /**
     * Final; subclasses clean up in releaseView instead.
     */
    @Override
    public final void f(f1_2.a_2 viewHolder) {
        releaseView((T) viewHolder.o);
    }

    /**
     * Optional method called when a view is recycled.
     */
    public void releaseView(T view) {}

    public Context getContext() {
        return context;
    }

}
