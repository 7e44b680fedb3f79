/*
 * A text-only playback action: the given title is the label, and the icon is cleared.
 */
package ua.lormelor.androidtv.playback;

import androidx.leanback.widget.Action;

import ua.lormelor.androidtv.old.R;

public class LabelAction extends Action {
    public LabelAction(String title) {
        super(R.id.action_simple_forward_30);

        setLabel1(title);
        setIcon(null);
    }
}
