package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * Plays the next archived programme, or returns to air.
 */
public class NextProgramAction extends FocusLockSwitchAction {
    public NextProgramAction(Context context) {
        super(context, R.id.action_next_program, R.string.action_next_program, R.drawable.ic_action_next_program);
    }
}
