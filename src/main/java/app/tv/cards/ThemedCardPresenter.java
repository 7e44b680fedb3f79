/*
 * Supplies plain ImageCardView cards built with a context wrapped in the given theme, so each
 * subclass picks its card styling by passing a style resource.
 */
package app.tv.cards;

import android.content.Context;
import android.view.ContextThemeWrapper;

import androidx.leanback.widget.ImageCardView;

public abstract class ThemedCardPresenter extends CardPresenter<ImageCardView> {

    public ThemedCardPresenter(Context context, int themeResId) {
        super(new ContextThemeWrapper(context, themeResId));
    }

    @Override
    protected ImageCardView createView() {
        return new ImageCardView(getContext());
    }
}
