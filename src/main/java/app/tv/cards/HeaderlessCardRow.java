package app.tv.cards;

import androidx.leanback.widget.l0_2;
import androidx.leanback.widget.p0_2;

public class HeaderlessCardRow extends l0_2 {

    public HeaderlessCardRow(p0_2 adapter, CardGroup group) {
        // Passes a null header item; the group is not stored.
        super(null, adapter);
        setGroup(group);
    }

    public void setGroup(CardGroup group) {
    }
}
