/*
 * Presenter that creates divider cards and binds TitleItem objects to them.
 */
package epg;

import android.content.Context;

import app.tv.cards.CardPresenter;

public class EpgDividerPresenter extends CardPresenter<EpgDividerCardView> {
    public EpgDividerPresenter(Context context) {
        super(context);
    }

    @Override
    protected EpgDividerCardView createView() {
        return new EpgDividerCardView(getContext());
    }

    @Override
    public void bindItem(Object item, EpgDividerCardView view) {
        // Any other item type throws ClassCastException. A null item leaves the card showing its
        // previous title.
        TitleItem titleItem = (TitleItem) item;
        if (titleItem != null) {
            view.setItem(titleItem);
        }
    }
}
