package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * Opens the quality settings; on only when the stream offers qualities.
 */
public class SettingsAction extends FocusLockSwitchAction {
    public SettingsAction(Context context) {
        super(context, R.id.action_settings, R.string.action_settings, R.drawable.ic_action_settings);
    }
}
