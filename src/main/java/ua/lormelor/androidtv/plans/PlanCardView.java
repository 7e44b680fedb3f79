/*
 * Shows one plan as a focusable leanback card with its name, subtitle, button text, an optional
 * badge and a grid of channel icons under group headers. bind fills the views and installs a fresh
 * adapter and span lookup. setSelectedState then drives two handler loops. On selection, after 1
 * s, the list scrolls 1 px per tick until the bottom. There it jumps back to the top, polls every
 * 100 ms until the offset reads 0, waits 4 s and starts scrolling again. Deselecting cancels both
 * loops and resets the list to the top.
 */
package ua.lormelor.androidtv.plans;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.lormelor.androidtv.AutofitRecyclerView;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.plans.ChannelGroup;
import ua.lormelor.common.models.plans.Plan;

public class PlanCardView extends BaseCardView {
    /**
     * Re-posts itself on every tick, so the loop ends only through removeCallbacks in
     * stopAutoScroll.
     */
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The next step is posted first, so the step that reaches the bottom can remove it. At
            // 1 px every 33 ms, the list moves about 30 px per second.
            scrollHandler.postDelayed(autoScrollRunnable, 33);
            scrollStep();
        }
    };

    /**
     * Polling step used while the list settles back at the top after a scroll ends.
     */
    Runnable focusRunnable = () -> checkFocus();

    private View bottomBackgroundView;
    private AutofitRecyclerView list;
    private TextView topSalesText;
    private CardView topSalesCard;
    /**
     * Both handlers use the looper of the thread that builds the view, so every scroll step and
     * focus check runs on that thread.
     */
    private Handler scrollHandler;
    /**
     * Kept apart from scrollHandler so stopAutoScroll can drop every focus message at once with
     * removeCallbacksAndMessages(null).
     */
    private Handler focusHandler;

    private Plan plan;

    private PlanChannelsListAdapter adapter;

    public PlanCardView(Context context)
    {
        super(context, null, R.style.PlanCardStyle);

        LayoutInflater.from(getContext()).inflate(R.layout.plan_card, this);
        bottomBackgroundView = findViewById(R.id.bottom_background);
        list = findViewById(R.id.list);
        topSalesText = findViewById(R.id.top_sales);
        topSalesCard = findViewById(R.id.top_sales_card);
        scrollHandler = new Handler();
        focusHandler = new Handler();
        // Lets the card itself take D-pad focus; the channel icons are made unfocusable in the
        // adapter.
        setFocusable(true);
    }

    private void restartAutoScrollDelay() {
        // Ends the 100 ms polling loop once the list is at the top. The restart lambda posted
        // below is not focusRunnable, so this call does not cancel it.
        focusHandler.removeCallbacks(focusRunnable);
        // Each call posts a new 4000 ms delay before auto-scroll starts again; stopAutoScroll
        // cancels it.
        focusHandler.postDelayed(() -> { startAutoScroll(); }, 4000);
    }

    /**
     * scrollToPosition takes effect on a later layout pass, so the offset may still be non-zero
     * here. The check re-posts itself every 100 ms until it reads 0.
     */
    private void checkFocus() {
        if (isAtTop(list)) {
            restartAutoScrollDelay();
        } else {
            focusHandler.postDelayed(focusRunnable, 100);
        }
    }

    /**
     * Must get the same list the adapter holds, since positions are matched one to one; a
     * full-width span keeps every header and the trailing filler on its own row.
     */
    private void setupSpanSizeLookup(ArrayList<?> items) {
        GridLayoutManager layoutManager = ((GridLayoutManager)list.getLayoutManager());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Channels take one span each; any other row takes the value getSpanCount returns.
                if (items.get(position) instanceof Channel) {
                    return 1;
                } else {
                    return layoutManager.getSpanCount();
                }
            }
        });
    }

    private static boolean isAtTop(RecyclerView recyclerView) {
        return recyclerView.computeVerticalScrollOffset() == 0;
    }

    /**
     * Example: range 1000, extent 300, offset 700 gives 1000 >= 1000, so at bottom. If the content
     * fits the view (range 300, extent 300, offset 0) it is true at once, and scrolling ends on
     * the first step.
     */
    private static boolean isAtBottom(RecyclerView recyclerView) {
        final int scrollRange = recyclerView.computeVerticalScrollRange();
        return recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent() >= scrollRange;
    }

    /**
     * Flattens the groups into one row list. For groups A{c1,c2} and B{c3} this gives ["A", c1,
     * c2, "B", c3, " "]. The trailing " " is a non-empty header row, so its content stays visible
     * as padding after the last channel.
     */
    private ArrayList<?> buildItems(ArrayList<ChannelGroup> groups) {
        ArrayList<Object> items = new ArrayList<>();
        for (ChannelGroup group : groups) {
            items.add(group.getName());
            items.addAll(group.getChannels());
        }
        items.add(" ");
        return items;
    }

    /**
     * stopAutoScroll clears every focus-handler message, so it has to run before the poll starts;
     * in the other order the new poll would be cancelled.
     */
    private void onScrollEnd() {
        stopAutoScroll();
        runFocusAction();
    }

    /**
     * One tick: moves 1 px down, or ends the run once the list reports its bottom.
     */
    private void scrollStep() {
        if (!isAtBottom(list)) {
            list.scrollBy(0, 1);
        } else {
            onScrollEnd();
        }
    }

    private void setButtonText(TextView textView, Plan plan) {
        textView.setText(plan.getButton());
    }

    private void setChannels(Plan plan, Context context) {
        ArrayList<?> items = buildItems(plan.getChannels());

        // A new adapter on every bind replaces any items from a card's earlier plan.
        adapter = new PlanChannelsListAdapter(context, items);
        list.setAdapter(adapter);

        setupSpanSizeLookup(items);
    }

    private void runFocusAction() {
        focusRunnable.run();
    }

    public void startAutoScroll() {
        scrollHandler.postDelayed(autoScrollRunnable, 1000);
    }

    public void stopAutoScroll() {
        scrollHandler.removeCallbacks(autoScrollRunnable);
        // The focus check and the delayed restart.
        focusHandler.removeCallbacksAndMessages(null);
        // Resetting to the top here is what checkFocus later waits for before the next run.
        list.scrollToPosition(0);
    }

    /**
     * The text views are looked up on each call rather than cached in fields.
     */
    public void bind(Plan plan, Context context) {
        this.plan = plan;

        TextView button = findViewById(R.id.bottom_text);

        TextView subtitle = findViewById(R.id.extra_text);
        TextView name = findViewById(R.id.primary_text);

        setButtonText(button, plan);

        subtitle.setText(plan.getSubtitle());
        name.setText(plan.getName());
        setChannels(plan, context);

        // Plan id 1 gets the top-sales text and id 4 the recommended text. Any other id hides the
        // badge, which also clears one left by an earlier bind.
        if (plan.getId() == 1) {
            topSalesCard.setVisibility(View.VISIBLE);
            topSalesText.setText(R.string.plans_top_sales);
        } else if (plan.getId() == 4) {
            topSalesCard.setVisibility(View.VISIBLE);
            topSalesText.setText(R.string.plans_recommended);
        } else {
            topSalesCard.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call before bind: plan is then null and the footer gets the default color, though
     * auto-scroll still starts.
     */
    public void setSelectedState(boolean selected) {
        if (selected) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }

        // Green footer only when the bound plan can be bought and the card is selected; every
        // other case gets the default footer color.
        if (plan != null && plan.isCanBuy() && selected) {
            bottomBackgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_green_A700));
        } else {
            bottomBackgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_card_footer_background_color));
        }
    }
}
