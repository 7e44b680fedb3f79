/*
 * Customizes Leanback guided-action rows for price selection. onCreateViewHolder inflates
 * price_selection_item and wraps it in PriceSelectionViewHolder, which looks up the title,
 * second-price and focus-group views once. onBindViewHolder lets the base class bind first and
 * then restyles those views on every bind: a struck-through, half-transparent second price for
 * PriceAction items, and a multi-line title. A click on the focus group is forwarded to the
 * enclosing action row as a DPAD center press, so it acts like selecting the row with the remote.
 */
package ua.lormelor.androidtv.plans;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import logging.DebugLog;
import ua.lormelor.androidtv.old.R;

public class PriceSelectionStylist extends GuidedActionsStylist {

    // Focuses the action row and simulates a DPAD center press on it
    private static void clickParent(View view) {
        DebugLog.log("PriceGuidedActionsStylist CLICK");
        if(view != null) {
            if(view.getParent() != null && view.getParent().getParent() != null) {
                DebugLog.log("PriceGuidedActionsStylist CLICK2");
            }
        }
        // The clicked view's grandparent is taken as the action row. getParent returns a
        // ViewParent, so this instanceof check is what allows the cast to View.
        if (view.getParent().getParent() instanceof View) {
            View row = (View) view.getParent().getParent();
            DebugLog.log("PriceGuidedActionsStylist CLICK3");
            // Focus is requested before the keys are sent so that the DPAD center down/up pair is
            // delivered to this row.
            row.requestFocus();
            BaseInputConnection connection = new BaseInputConnection(row, true);
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        }

    }


    /**
     * Holds direct references to the custom views so each bind avoids repeated findViewById
     * lookups.
     */
    public static class PriceSelectionViewHolder extends GuidedActionsStylist.ViewHolder {
        TextView titleView;
        TextView secondPriceView;
        View focusGroup;

        /**
         * wantsAttachListener goes straight to the base holder; onCreateViewHolder always passes
         * false.
         */
        public PriceSelectionViewHolder(View view, boolean wantsAttachListener) {
            super(view, wantsAttachListener);

            focusGroup = view.findViewById(R.id.focus_group);
            secondPriceView = view.findViewById(R.id.guidedactions_item_description2);
            titleView = view.findViewById(R.id.guidedactions_item_title);
        }

    }

    /**
     * Both overloads return the same layout, so every action view type is inflated from
     * price_selection_item.
     */
    @Override
    public int onProvideItemLayoutId() {
        DebugLog.log("PriceGuidedActionsStylist onProvideItemLayoutId2");
        return R.layout.price_selection_item;
    }

    @Override
    public int onProvideItemLayoutId(int viewType) {
        DebugLog.log("PriceGuidedActionsStylist onProvideItemLayoutId1");
        return R.layout.price_selection_item;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, GuidedAction action) {
        // The base bind runs first, so the title settings below override whatever it applied.
        super.onBindViewHolder(vh, action);

        if (vh instanceof PriceSelectionViewHolder) {
            DebugLog.log("PriceGuidedActionsStylist onProvideItemLayoutId3");
            PriceSelectionViewHolder holder = (PriceSelectionViewHolder) vh;
            // OR-ing the flag keeps any paint flags already set and only adds the strike-through.
            holder.secondPriceView.setPaintFlags(holder.secondPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.secondPriceView.setAlpha(0.5f);
            holder.secondPriceView.setFocusable(false);
            holder.secondPriceView.setClickable(false);
            holder.secondPriceView.setLongClickable(false);
            if (action instanceof PriceAction) {
                PriceAction priceAction = (PriceAction) action;
                holder.secondPriceView.setText(priceAction.getSecondPrice());
                // A null or empty second price hides the view entirely, so no blank space remains
                // in the row.
                holder.secondPriceView.setVisibility(TextUtils.isEmpty(priceAction.getSecondPrice()) ? View.GONE : View.VISIBLE);
                DebugLog.log("PriceGuidedActionsStylist secondPriceTextView ENABLE");
            } else {
                DebugLog.log("PriceGuidedActionsStylist secondPriceTextView DISABLE");
                // Text is cleared because holders are recycled, and a stale price from an earlier
                // PriceAction would otherwise remain.
                holder.secondPriceView.setText(null);
                holder.secondPriceView.setEnabled(false);
                holder.secondPriceView.setVisibility(View.GONE);
            }

            holder.focusGroup.setEnabled(true);
            holder.focusGroup.setFocusable(false);
            holder.focusGroup.setClickable(false);
            // setOnClickListener makes a view clickable again, so after this line the focus group
            // does receive clicks despite the setClickable(false) just above.
            holder.focusGroup.setOnClickListener((v) -> {
                clickParent(v);
            });
            holder.titleView.setEnabled(false);
            // Lets long titles wrap onto up to three lines instead of being cut to one.
            holder.titleView.setSingleLine(false);
            holder.titleView.setMaxLines(3);
        }
    }

    @Override
    public GuidedActionsStylist.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the list attaches the holder's view itself. The
        // no-argument layout overload is used here.
        View view = LayoutInflater.from(parent.getContext()).inflate(onProvideItemLayoutId(), parent, false);
        return new PriceSelectionViewHolder(view, false);
    }


}
