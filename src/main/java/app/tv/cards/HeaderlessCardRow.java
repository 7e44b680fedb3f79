/*
 * List row built with a null header. The group goes to setGroup, which keeps nothing.
 */
package app.tv.cards;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class HeaderlessCardRow extends ListRow {

    public HeaderlessCardRow(ObjectAdapter adapter, CardGroup group) {
        super(null, adapter);
        setGroup(group);
    }

    public void setGroup(CardGroup group) {
    }
}
