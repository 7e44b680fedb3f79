package ua.lormelor.androidtv.plans;

import android.content.Context;

import androidx.leanback.widget.GuidedAction;

/**
 * Action that carries a second price in addition to the base fields.
 */
public class PlanAction extends GuidedAction implements PriceAction {

    private CharSequence secondPrice;

    public CharSequence getSecondPrice() {
        return secondPrice;
    }

    public final void setSecondPrice(CharSequence secondPrice) {
        this.secondPrice = secondPrice;
    }

    public static class PlanActionBuilder extends GuidedAction.BuilderBase<PlanActionBuilder> {

        private CharSequence secondPrice;

        public PlanActionBuilder(Context context) {
            super(context);
        }

        public PlanActionBuilder setSecondPrice(CharSequence secondPrice) {
            this.secondPrice = secondPrice;
            return this;
        }

        /**
         * The second price lives in this builder, not the base one, so it is set on the built
         * action after applyValues(action).
         */
        public PlanAction build() {
            PlanAction action = new PlanAction();
            applyValues(action);
            action.setSecondPrice(secondPrice);
            return action;
        }
    }
}
