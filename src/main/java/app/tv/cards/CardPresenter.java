package app.tv.cards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 */
public abstract class CardPresenter <T extends BaseCardView> extends Presenter {

    private final Context context;

    public CardPresenter(Context context) {
        this.context = context;
    }

    /**
     * Final, so subclasses supply views only through createView; the unchecked casts in the other
     * overrides rely on every holder wrapping a T built here.
     */
    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        T view = createView();
        return new Presenter.ViewHolder(view);
    }

    /**
     * Creates a view. Called by {@link #onCreateViewHolder}.
     */
    protected abstract T createView();

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        bindItem(item, (T) viewHolder.view);
    }

    /**
     * Binds the given Item object to the view. Called by {@link #onBindViewHolder}.
     */
    public abstract void bindItem(Object item, T view);

    /**
     * Final; subclasses clean up in releaseView instead.
     */
    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        releaseView((T) viewHolder.view);
    }

    /**
     * Optional method called when a view is recycled.
     */
    public void releaseView(T view) {}

    public Context getContext() {
        return context;
    }

}
