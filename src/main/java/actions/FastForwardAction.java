/*
 * A one-state switchable player action made of the fast-forward id, label and icon handed to
 * FocusLockSwitchAction.
 */
package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * Holding OK on it seeks forward.
 */
public class FastForwardAction extends FocusLockSwitchAction {
    public FastForwardAction(Context context) {
        super(context, R.id.action_fast_forward, R.string.action_fast_forward, R.drawable.ic_action_fast_forward);
    }
}
