/*
 * Hands the rewind id, label and single icon to FocusLockSwitchAction, making a one-state
 * switchable action.
 */
package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * Holding OK on it seeks back.
 */
public class RewindAction extends FocusLockSwitchAction {
    public RewindAction(Context context) {
        super(context, R.id.action_rewind, R.string.action_rewind, R.drawable.ic_action_rewind);
    }
}
