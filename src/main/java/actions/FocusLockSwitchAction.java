package actions;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.PlaybackControlsRow;

/**
 * A player action that can be switched off: while off its icon is dimmed and it takes no focus.
 * Its icons are its states (setIndex); the label is the action's name.
 */
public class FocusLockSwitchAction extends PlaybackControlsRow.MultiAction {
    private boolean enabled = true;

    public FocusLockSwitchAction(Context context, int id, int label, int... icons) {
        super(id);
        Drawable[] drawables = new Drawable[icons.length];
        String[] labels = new String[icons.length];
        for (int i = 0; i < icons.length; i++) {
            drawables[i] = context.getDrawable(icons[i]).mutate();
            labels[i] = context.getString(label);
        }
        setDrawables(drawables);
        setLabels(labels);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        getIcon().setAlpha(enabled ? 255 : 70);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFocusAllowed() {
        return enabled;
    }
}
