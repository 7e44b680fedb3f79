/*
 * List row that pairs a header with an item adapter. The group goes to setGroup, which stores
 * nothing.
 */
package app.tv.cards;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class CardRow extends ListRow {

    public CardRow(HeaderItem headerItem, ObjectAdapter adapter, CardGroup group) {
        super(headerItem, adapter);
        setGroup(group);
    }

    /**
     * Accepts group data; nothing is stored.
     *
     * @param group
     */
    public void setGroup(CardGroup group) {
    }


}
