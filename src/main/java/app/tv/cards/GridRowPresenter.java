/*
 * Presents list rows with the small focus zoom, no shadows, fixed dp padding and spacing, and no
 * default select effect. Whenever a row becomes selected, its grid jumps to the position that the
 * SelectedPositionProvider returns at that moment.
 */
package app.tv.cards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

import app.connection.AppUtils;

public class GridRowPresenter extends ListRowPresenter {
    private SelectedPositionProvider positionProvider;
    private OnItemViewClickedListener itemClickedListener;
    private Context context;

    public GridRowPresenter(SelectedPositionProvider selectedPositionProvider, Context context){
        super(FocusHighlight.ZOOM_FACTOR_SMALL);
        this.positionProvider = selectedPositionProvider;
        this.context = context;
        setShadowEnabled(false);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
        vh.setOnItemViewClickedListener(itemClickedListener);
        ListRowView listRowView = (ListRowView) vh.view;
        final BaseGridView gridView = listRowView.getGridView();
        // The dp values are converted to pixels for the screen density: 56 dp on the left, and a
        // negative 36 dp on top passed through as is.
        listRowView.setPadding(AppUtils.dpToPx(context, 56), AppUtils.dpToPx(context, -36), 0, 0);
        gridView.setHorizontalSpacing(AppUtils.dpToPx(context, 12));
        // Lets the first and last items rest at the row edges instead of the alignment key line.
        gridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        return vh;
    }

    @Override
    public boolean isUsingDefaultListSelectEffect() {
        // Returning false turns off leanback's default select effect for these rows.
        return false;
    }

    @Override
    protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder holder) {
        super.onRowViewAttachedToWindow(holder);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        super.onRowViewSelected(vh, selected);

        // Restore the provided position when the row gets selected
        if(selected && positionProvider != null) {
            // The provider is read again on every selection, so the target can change between
            // selections. With no provider, the grid keeps its own selection.
            int selectedPosition = positionProvider.getSelectedPosition();
            // Holders passed here must be ListRowPresenter.ViewHolder instances, or this cast throws.
            ListRowPresenter.ViewHolder listRowHolder = (ListRowPresenter.ViewHolder) vh;
            BaseGridView grid = listRowHolder.getGridView();
            // Jumps straight to the position without a smooth scroll.
            grid.setSelectedPosition(selectedPosition);
        }
    }
}
