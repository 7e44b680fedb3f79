package app.tv.cards;

import android.content.Context;
import android.view.ContextThemeWrapper;

import androidx.leanback.widget.d0_2;

public class ThemedCardPresenter extends CardPresenter<d0_2> {

    public ThemedCardPresenter(Context context, int themeResId) {
        // The wrapped context reaches createView and every getContext caller, so cards pick up the
        // theme's styles.
        super(new ContextThemeWrapper(context, themeResId));
    }

    @Override
    protected d0_2 createView() {
        return new d0_2(getContext());
    }
}
