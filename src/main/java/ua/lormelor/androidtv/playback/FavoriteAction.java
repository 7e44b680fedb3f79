/*
 * A two-state favorite toggle for the playback controls row, with drawables and labels built from
 * the given context.
 */
package ua.lormelor.androidtv.playback;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.PlaybackControlsRow;

import ua.lormelor.androidtv.old.R;

public class FavoriteAction extends PlaybackControlsRow.MultiAction {
    public FavoriteAction(Context context) {
        super(R.id.action_favorite);
        // Index 0 pairs the filled star with the remove label, and index 1 pairs the outlined star
        // with the add label. The MultiAction index picks both together, so the two arrays must
        // stay in the same order.
        setDrawables(new Drawable[] {
                context.getDrawable(R.drawable.ic_star),
                context.getDrawable(R.drawable.ic_star_border)
        });
        setLabels(new String[] {
                context.getString(R.string.action_favorite_remove),
                context.getString(R.string.action_favorite_add)
        });
    }
}
