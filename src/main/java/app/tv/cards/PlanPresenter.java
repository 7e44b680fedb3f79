/*
 * Creates PlanCardView cards and binds Plan items to them, copying focus into the card's selected
 * state. Gaining focus sets that state and losing it clears it. Detaching from the window also
 * clears it, so a recycled card does not come back shown as selected.
 */
package app.tv.cards;

import android.content.Context;
import android.view.View;

import androidx.leanback.widget.Presenter;

import logging.DebugLog;
import ua.lormelor.androidtv.plans.PlanCardView;
import ua.lormelor.common.models.plans.Plan;

public class PlanPresenter extends CardPresenter<PlanCardView> {

    public PlanPresenter(Context context) {
        super(context);
    }

    private static void applyFocus(PlanCardView view, View child, boolean hasFocused) {
        if (hasFocused) {
            view.setSelectedState(true);
        } else {
            view.setSelectedState(false);
        }
    }

    @Override
    public void onViewDetachedFromWindow(Presenter.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
    }

    @Override
    public void bindItem(Object item, PlanCardView view) {
        // Items that are not a Plan, null included, leave the view as it was last bound.
        if(item instanceof Plan) view.bind((Plan) item, getContext());
    }

    @Override
    protected PlanCardView createView() {
        final PlanCardView view = new PlanCardView(getContext());

        view.setOnFocusChangeListener((v, hasFocused) -> applyFocus(view, v, hasFocused));

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                DebugLog.log("onViewDetachedFromWindow");
                view.setSelectedState(false);
            }
        });

        return view;
    }

}
