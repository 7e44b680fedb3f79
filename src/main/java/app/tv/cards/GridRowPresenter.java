package app.tv.cards;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.e_2;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.n0_2;
import androidx.leanback.widget.n1_2;
import androidx.leanback.widget.u0_2;

import app.connection.AppUtils;

public class GridRowPresenter extends m0_2 {
    private SelectedPositionProvider positionProvider;
    private u0_2 adapter;
    private Context context;

    public GridRowPresenter(SelectedPositionProvider selectedPositionProvider, Context context){
        super(1);
        this.positionProvider = selectedPositionProvider;
        this.context = context;
        b0(false);
    }

    @Override
    protected n1_2.b_2 j(ViewGroup parent) {
        n1_2.b_2 vh = super.j(parent);
        vh.k(adapter);
        n0_2 listRowView = (n0_2) vh.o;
        final e_2 gridView = listRowView.getGridView();
        // The negative top padding pulls the row's content up by 36 dp; the left inset is 56 dp.
        listRowView.setPadding(AppUtils.dpToPx(context, 56), AppUtils.dpToPx(context, -36), 0, 0);
        gridView.setHorizontalSpacing(AppUtils.dpToPx(context, 12));
        gridView.setWindowAlignment(3);
        return vh;
    }

    @Override
    public boolean T() {
        return false;
    }

    @Override
    protected void w(n1_2.b_2 holder) {
        super.w(holder);
    }

    @Override
    protected void z(n1_2.b_2 vh, boolean selected) {
        super.z(vh, selected);

        // Restore the provided position when the row gets selected
        if(selected && positionProvider != null) {
            int selectedPosition = positionProvider.getSelectedPosition();
            // Holders passed here must be m0_2.e_2 instances, or this cast throws.
            m0_2.e_2 listRowHolder = (m0_2.e_2) vh;
            e_2 grid = listRowHolder.o();
            grid.setSelectedPosition(selectedPosition);
        }
    }
}
