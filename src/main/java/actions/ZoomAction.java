package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * The zoom (aspect) action; on only when the video's aspect differs from the screen's.
 */
public class ZoomAction extends FocusLockSwitchAction {
    public ZoomAction(Context context) {
        super(context, R.id.action_zoom, R.string.action_zoom, R.drawable.ic_action_zoom);
    }
}
