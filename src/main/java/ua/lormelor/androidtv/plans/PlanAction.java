package ua.lormelor.androidtv.plans;

import android.content.Context;

import androidx.leanback.widget.u_2;

/**
 * Action that carries a description in addition to the base fields.
 */
public class PlanAction extends u_2 {

    private CharSequence description;

    public CharSequence getDescription() {
        return description;
    }

    public final void setDescription(CharSequence description) {
        this.description = description;
    }

    public static class PlanActionBuilder extends u_2.b_2<PlanActionBuilder> {

        private CharSequence description;

        public PlanActionBuilder(Context context) {
            super(context);
        }

        public PlanActionBuilder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        /**
         * The description lives in this builder, not the base one, so it is set on the built
         * action after a(action).
         */
        public PlanAction build() {
            PlanAction action = new PlanAction();
            a(action);
            action.setDescription(description);
            return action;
        }
    }
}
