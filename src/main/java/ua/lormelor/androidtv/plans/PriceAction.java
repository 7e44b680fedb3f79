package ua.lormelor.androidtv.plans;

/**
 * An action with a second, struck-through price that PriceSelectionStylist shows under its own.
 */
public interface PriceAction {
    CharSequence getSecondPrice();
}
