package app.tv.cards;

import android.content.Context;

import ua.lormelor.common.models.TopBanner;

/**
 * Creates TopProgramCardView cards and passes TopBanner items to bindBanner. A null item leaves
 * the card unchanged, and any other type fails the cast.
 */
public class TopProgramPresenter extends CardPresenter<TopProgramCardView> {
    public TopProgramPresenter(Context context) {
        super(context);
    }

    @Override
    public void bindItem(Object item, TopProgramCardView view) {
        TopBanner banner = (TopBanner) item;

        if (banner == null) return;
        view.bindBanner(banner);
    }

    @Override
    protected TopProgramCardView createView() {
        return new TopProgramCardView(getContext());
    }
}
