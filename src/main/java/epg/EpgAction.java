/*
 * An action for the player's controls that carries the id action_epg, the EPG label and its icon,
 * with no second label.
 */
package epg;

import android.content.Context;

import androidx.leanback.widget.Action;

import ua.lormelor.androidtv.old.R;

/**
 * Opens the programme guide from the player.
 */
public class EpgAction extends Action {
    public EpgAction(Context context) {
        super(R.id.action_epg, context.getString(R.string.action_epg), null, context.getDrawable(R.drawable.ic_action_epg));
    }
}
