package app.tv.cards;

/**
 * Read whenever a GridRowPresenter row becomes selected, and applied to that row's grid.
 */
public interface SelectedPositionProvider {
    /**
     * Return the position to select
     *
     * @return value
     */
    int getSelectedPosition();
}
