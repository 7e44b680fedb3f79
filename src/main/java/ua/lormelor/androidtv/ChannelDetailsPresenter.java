/*
 * Leanback presenter that lays out a title and subtitle for channel details, where a subclass
 * supplies the text through bindDetails. After each bind, the base class hides empty views and
 * positions the title and subtitle from dimension resources and measured font metrics. While a
 * holder is attached, a one-shot pre-draw listener shortens the title line by line until the
 * subtitle fits inside the view. The attach and detach callbacks add and remove that listener so
 * it never stays on the view tree.
 */
package ua.lormelor.androidtv;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import ua.lormelor.androidtv.old.R;

public abstract class ChannelDetailsPresenter extends Presenter {

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.channel_details_description, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    /**
     * Must put text into titleView and subtitleView. Visibility and margins are decided afterwards
     * from whether that text is empty.
     */
    protected abstract void bindDetails(ViewHolder vh, Object item);

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        boolean hasTitle = false;

        ViewHolder vh = (ViewHolder) viewHolder;
        bindDetails(vh, item);

        if (TextUtils.isEmpty(vh.titleView.getText())) {
            vh.titleView.setVisibility(View.GONE);
        } else {
            vh.titleView.setVisibility(View.VISIBLE);
            // The extra spacing is titleLineSpacing minus the line height plus the current extra,
            // so baselines end up about titleLineSpacing apart. For example, spacing 40, line
            // height 30 and extra 0 give an added 10.
            vh.titleView.setLineSpacing(vh.titleLineSpacing
                    - vh.titleView.getLineHeight() + vh.titleView.getLineSpacingExtra(),
                    vh.titleView.getLineSpacingMultiplier());
            // Restores the layout's line limit on every bind, because the pre-draw listener may
            // have lowered it during an earlier bind of this recycled holder.
            vh.titleView.setMaxLines(vh.maxTitleLines);

            hasTitle = true;
        }
        // Applied even when the title is hidden.
        setTopMargin(vh.titleView, vh.titleBaseline);

        if (TextUtils.isEmpty(vh.subtitleView.getText())) {
            vh.subtitleView.setVisibility(View.GONE);
        } else {
            vh.subtitleView.setVisibility(View.VISIBLE);

            // The subtitle margin is subtitleMargin plus the subtitle ascent (negative) minus the
            // title descent. For example, 30 + (-20) - 6 gives a top margin of 4.
            if (hasTitle) {
                // ascent/descent of a Paint are actually negative, follow the hierarchy of the two font
                // sizes to compute the baseline of the second line.
                setTopMargin(vh.subtitleView, vh.subtitleMargin
                        + vh.subtitleFontMetrics.ascent - vh.titleFontMetrics.descent);
            } else {
                setTopMargin(vh.subtitleView, 0);
            }
        }
    }

    private void setTopMargin(TextView view, int topMargin) {
        // The cast requires the parent layout to give these views margin layout params; otherwise
        // it throws ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);

    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {
        ((ViewHolder) viewHolder).observeLayout();
        super.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(Presenter.ViewHolder viewHolder) {
        ((ViewHolder) viewHolder).removeLayoutObserver();
        super.onViewDetachedFromWindow(viewHolder);
    }

    public static class ViewHolder extends Presenter.ViewHolder {
        final ImageView alertIcon;
        final TextView titleView;
        final TextView subtitleView;
        /**
         * The baseline dimension plus the negative title ascent, used as the title's top margin so
         * that its first baseline falls at that dimension. For example, 44 + (-30) = 14.
         */
        final int titleBaseline;
        final int subtitleMargin;
        final int titleLineSpacing;
        final int maxTitleLines;
        final Paint.FontMetricsInt titleFontMetrics;
        final Paint.FontMetricsInt subtitleFontMetrics;
        /**
         * Non-null only while a pre-draw pass is pending; it is cleared when removed.
         */
        private ViewTreeObserver.OnPreDrawListener preDrawListener;

        private Paint.FontMetricsInt measureFontMetrics(TextView textView) {
            // The Paint copies the view's text size and typeface, so the metrics match the
            // rendered text.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(textView.getTextSize());
            p.setTypeface(textView.getTypeface());
            return p.getFontMetricsInt();
        }

        public ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.details_description_title);
            subtitleView = view.findViewById(R.id.details_description_subtitle);
            alertIcon = view.findViewById(R.id.alert_icon);

            Paint.FontMetricsInt titleMetrics = measureFontMetrics(titleView);
            titleBaseline = view.getResources()
                    .getDimensionPixelSize(R.dimen.lb_details_description_title_baseline)
                    + titleMetrics.ascent;
            subtitleMargin = view.getResources()
                    .getDimensionPixelSize(R.dimen
                            .lb_details_description_under_title_baseline_margin);
            titleLineSpacing = view.getResources()
                    .getDimensionPixelSize(R.dimen.lb_details_description_title_line_spacing);
            // Captured once at construction; onBindViewHolder uses it to undo the shrinking done
            // by the listener.
            maxTitleLines = titleView.getMaxLines();
            titleFontMetrics = measureFontMetrics(titleView);
            subtitleFontMetrics = measureFontMetrics(subtitleView);

            // Any relayout of the title arms the listener again. observeLayout ignores the call if
            // one is already pending.
            titleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    observeLayout();
                }
            });
        }

        void observeLayout() {
            // Keeps at most one listener registered at a time.
            if (preDrawListener != null) return;

            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // While the visible subtitle starts below the bottom of the view and the title has
                    // more than one line, one title line is dropped and this frame is skipped.
                    // This repeats until the subtitle fits or the title is one line, then the
                    // listener removes itself.
                    if (subtitleView.getVisibility() == View.VISIBLE &&
                            subtitleView.getTop() > view.getHeight() &&
                            titleView.getLineCount() > 1) {
                        // Returning false cancels this frame. For example, a 3-line title with a
                        // clipped subtitle becomes 2 lines, and the check runs again on the next
                        // pass.
                        titleView.setMaxLines(titleView.getLineCount() - 1);
                        return false;
                    }

                    removeLayoutObserver();
                    return true;
                }
            };

            view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }

        void removeLayoutObserver() {
            if (preDrawListener != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                preDrawListener = null;
            }
        }

        public void hideAlertIcon() {
            // The layout may have no alert icon, so both methods do nothing when it is null.
            if (alertIcon != null) {
                alertIcon.setVisibility(View.GONE);
            }
        }

        public void showAlertIcon() {
            if (alertIcon != null) {
                alertIcon.setVisibility(View.VISIBLE);
            }
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }
        public TextView getTitleView() {
            return titleView;
        }
    }

}
