package app.tv.cards;

import androidx.leanback.widget.b0_2;
import androidx.leanback.widget.l0_2;
import androidx.leanback.widget.p0_2;

public class CardRow extends l0_2 {

    /**
     * The group goes to setGroup, and no reference to it is kept here.
     */
    public CardRow(b0_2 headerItem, p0_2 adapter, CardGroup group) {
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
