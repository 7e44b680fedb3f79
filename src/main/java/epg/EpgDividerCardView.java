/*
 * Flat, non-focusable card that shows one TitleItem's title as a divider row in the guide. It
 * inflates its layout into itself on construction.
 */
package epg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import ua.lormelor.androidtv.old.R;

class EpgDividerCardView extends BaseCardView {

    private TitleItem item;

    public EpgDividerCardView(Context context) {
        super(context, null, R.style.EPGProgramCardStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.epg_divider_card, this);
        setFocusable(false);
        setElevation(0.f);
    }

    /**
     * Passing the same instance again does nothing. A null item or null title clears the text and
     * sets the view GONE so it takes no space. Otherwise the text is set and the view is made
     * visible again.
     */
    public void setItem(TitleItem newItem) {
        if (item != newItem) {
            item = newItem;
            final TextView titleView = findViewById(R.id.title);
            if (titleView != null) {
                if (item == null || item.getTitle() == null) {
                    titleView.setText(null);
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setText(item.getTitle());
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
