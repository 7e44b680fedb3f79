/*
 * A three-state MultiAction that shows one icon per live state under one shared label; callers
 * pick the state through the named setters rather than raw indexes.
 */
package actions;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.PlaybackControlsRow;

import ua.lormelor.androidtv.old.R;

/**
 * The live indicator: live with archive, live without archive, or not live (a click returns to
 * air).
 */
public class LiveAction extends PlaybackControlsRow.MultiAction {
    public LiveAction(Context context) {
        super(R.id.action_live);
        // The order of the drawables fixes the indexes the setters use: 0 is live with archive, 1
        // is live, 2 is not live.
        setDrawables(new Drawable[] {
                context.getDrawable(R.drawable.ic_action_live_archive),
                context.getDrawable(R.drawable.ic_action_live),
                context.getDrawable(R.drawable.ic_action_not_live)
        });
        String label = context.getString(R.string.action_live);
        // The label is repeated once per drawable, because MultiAction keeps one label per state.
        setLabels(new String[] {label, label, label});
    }

    public void setLiveWithArchive() {
        setIndex(0);
    }

    public void setLiveWithoutArchive() {
        setIndex(1);
    }

    public void setNotLive() {
        setIndex(2);
    }
}
