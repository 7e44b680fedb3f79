package ua.lormelor.androidtv.plans;

import androidx.leanback.widget.GuidedAction;

/**
 * An action with a second, struck-through price under its title (shown by PriceSelectionStylist).
 */
public class PriceAction extends GuidedAction {

    private CharSequence secondPrice;

    public CharSequence getSecondPrice() {
        return secondPrice;
    }

    public void setSecondPrice(CharSequence secondPrice) {
        this.secondPrice = secondPrice;
    }
}
