package app.tv.cards;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.n0_2;
import androidx.leanback.widget.n1_2;
import androidx.leanback.widget.t0_2;
import androidx.recyclerview.widget.RecyclerView;

public class AutoScrollGridPresenter extends m0_2 {
    /**
     * Bound to the looper of the constructing thread, which must have one.
     */
    private final Handler handler = new Handler();
    /**
     * Holds only the grid of the most recently created row, so one presenter drives a single row.
     */
    private HorizontalGridView gridView;

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            advanceSelection();
        }
    };

    public AutoScrollGridPresenter() {
        super(4);
    }

    // Moves to the next item, wrapping around to the first one
    private void advanceSelection() {
        if (gridView == null) return;

        int selected = gridView.getSelectedPosition();

        RecyclerView.h_2 adapter = gridView.getAdapter();

        if (adapter == null) return;

        int total = adapter.f();
        // Also taken when the adapter is empty. The wrap back to 0 jumps instead of scrolling
        // smoothly.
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
        // Each call queues one more advance, and advanceSelection does not repost itself.
        handler.postDelayed(rotateTask, 7000);
    }

    @Override
    protected n1_2.b_2 j(ViewGroup parent) {
        n1_2.b_2 root = super.j(parent);
        final n0_2 view = (n0_2) root.o;
        view.setPadding(0, 0, 0, 50);

        gridView = view.getGridView();
        gridView.setWindowAlignment(0);
        gridView.setOnChildViewHolderSelectedListener(new t0_2() {
            @Override
            public void a(RecyclerView parent, RecyclerView.d0_2 child, int position, int subposition) {
                super.a(parent, child, position, subposition);
                // Removing before posting leaves at most one pending advance and restarts the 7000
                // ms delay.
                stopRotation();
                startRotation();
            }

            @Override
            public void b(RecyclerView parent, RecyclerView.d0_2 child, int position, int subposition) {
                super.b(parent, child, position, subposition);
            }
        });

        return root;
    }

    @Override
    protected void w(n1_2.b_2 holder) {
        super.w(holder);
    }

    @Override
    protected void z(n1_2.b_2 vh, boolean selected) {
        super.z(vh, selected);
    }

    @Override
    public boolean T() {
        return true;
    }
}
