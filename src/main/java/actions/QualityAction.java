/*
 * A two-state MultiAction whose index doubles as an on/off flag: index 0 shows the high-quality
 * icon and index 1 the low one.
 */
package actions;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.PlaybackControlsRow;

import ua.lormelor.androidtv.old.R;

/**
 * The connection-quality indicator: on while the bandwidth estimate is high, off while it is low.
 */
public class QualityAction extends PlaybackControlsRow.MultiAction {
    public QualityAction(Context context) {
        super(R.id.action_quality);
        setDrawables(new Drawable[] {
                context.getDrawable(R.drawable.ic_action_quality_high),
                context.getDrawable(R.drawable.ic_action_quality_low)
        });
        String label = context.getString(R.string.action_quality);
        setLabels(new String[] {label, label});
    }

    public void setEnabled(boolean enabled) {
        setIndex(enabled ? 0 : 1);
    }

    /**
     * The index is read back instead of a separate field, so after setEnabled(false) this returns
     * false.
     */
    public boolean isEnabled() {
        return getIndex() == 0;
    }
}
