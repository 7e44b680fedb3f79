package app.tv.cards;

import java.util.ArrayList;
import java.util.List;

public class CardGroup {
    /**
     * Null until setTitle is called.
     */
    private String title;
    /**
     * Returned directly by getItems, so callers that add or remove entries change this group.
     */
    private List<CardData> items = new ArrayList<>();
    private boolean headerVisible = true;

    public boolean isHeaderVisible() { return headerVisible; }

    public void setHeaderVisible(boolean headerVisible) { this.headerVisible = headerVisible; }

    /**
     * Get all data from current group
     *
     * @return
     */
    public List<CardData> getItems() {
        return items;
    }

    /**
     * Get group title
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set group title
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Expandable flag; not stored.
     *
     * @param expandable
     */
    public void setExpandable(boolean expandable) {
    }


}
