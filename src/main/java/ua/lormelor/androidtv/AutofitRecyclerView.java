/*
 * Grid RecyclerView that picks its column count from its measured width and the columnWidth layout
 * attribute, recomputed on every measure pass. Smooth scrolling to a position uses a fixed
 * per-pixel speed that depends on screen density.
 */
package ua.lormelor.androidtv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {
    protected AutofitLayoutManager layoutManager;
    /**
     * -1 means the attribute was absent. onMeasure then leaves the span count at its initial 1.
     */
    protected int columnWidth = -1;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        if (columnWidth > 0) {
            // Integer division, floored at 1. For example, width 1920 and column 300 give 6 spans,
            // while width 200 and column 300 give max(1, 0) = 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }

    protected void initLayout(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {android.R.attr.columnWidth};
            // The TypedArray must be recycled after reading, as done below.
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with a single span, and onMeasure replaces it once a width is known.
        layoutManager = new AutofitLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    private class AutofitLayoutManager extends GridLayoutManager {
        public AutofitLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // The speed is 200 / densityDpi milliseconds per pixel. At 320 dpi that is 0.625 ms
            // per pixel, so a 1000 px scroll takes about 625 ms, regardless of the default
            // scroller speed.
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return AutofitLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // milliseconds per pixel, scaled by screen density
                    return 200f / displayMetrics.densityDpi;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
