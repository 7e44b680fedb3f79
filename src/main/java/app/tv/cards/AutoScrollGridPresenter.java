/*
 * Runs a list row whose horizontal grid steps its selection forward on a timer, wrapping back to
 * the start after the last item. The Handler is tied to the looper of the thread that builds the
 * presenter, and it runs rotateTask. Every selection change, whether from the user or from the
 * timer, cancels the pending task and posts it again 7000 ms later. Callers call startRotation
 * once a row view exists, and the cycle keeps going until stopRotation removes the pending task.
 */
package app.tv.cards;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

public class AutoScrollGridPresenter extends ListRowPresenter {
    private final Handler handler = new Handler();
    /**
     * Grid of the most recently created row. Each createRowViewHolder call replaces it, so only
     * that row rotates, and it stays null until the first call.
     */
    private HorizontalGridView gridView;

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            advanceSelection();
        }
    };

    public AutoScrollGridPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_XSMALL);
    }

    // Moves to the next item, wrapping around to the first one
    private void advanceSelection() {
        if (gridView == null) return;

        int selected = gridView.getSelectedPosition();

        RecyclerView.Adapter adapter = gridView.getAdapter();

        if (adapter == null) return;

        int total = adapter.getItemCount();
        // Example: with 5 items, position 4 gives 5 >= 5 and jumps to 0 without animation, while
        // position 2 scrolls smoothly to 3. An empty adapter also lands here.
        if (selected + 1 >= total) {
            gridView.setSelectedPosition(0);
        } else {
            gridView.setSelectedPositionSmooth(selected + 1);
        }
    }

    public void stopRotation() {
        handler.removeCallbacks(rotateTask);
    }

    public void startRotation() {
        // This only posts, so two calls without stopRotation in between queue the task twice.
        handler.postDelayed(rotateTask, 7000);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        RowPresenter.ViewHolder root = super.createRowViewHolder(parent);
        final ListRowView view = (ListRowView) root.view;
        // The bottom padding is in raw pixels, not dp.
        view.setPadding(0, 0, 0, 50);

        gridView = view.getGridView();
        gridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_NO_EDGE);
        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                // Removing the task before posting leaves one pending step, so the 7000 ms delay
                // counts again from each selection.
                stopRotation();
                startRotation();
            }

            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
            }
        });

        return root;
    }

    @Override
    protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder holder) {
        super.onRowViewAttachedToWindow(holder);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        super.onRowViewSelected(vh, selected);
    }

    @Override
    public boolean isUsingDefaultListSelectEffect() {
        return true;
    }
}
