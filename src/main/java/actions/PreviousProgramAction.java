/*
 * Hands the previous-programme id, label and single icon to FocusLockSwitchAction, giving a
 * one-state action that can be dimmed.
 */
package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * Plays the previous programme from the archive.
 */
public class PreviousProgramAction extends FocusLockSwitchAction {
    public PreviousProgramAction(Context context) {
        super(context, R.id.action_previous_program, R.string.action_previous_program, R.drawable.ic_action_previous_program);
    }
}
