package actions;

import android.content.Context;

import ua.lormelor.androidtv.old.R;

/**
 * Play/pause: shows pause while playing, play while paused, and a dimmed play that takes no focus
 * where the stream can't be paused (live without archive).
 */
public class PlayPauseAction extends FocusLockSwitchAction {
    public PlayPauseAction(Context context) {
        super(context, R.id.action_play_pause, R.string.action_play_pause,
                R.drawable.ic_action_pause, R.drawable.ic_action_play, R.drawable.ic_action_play_unavailable);
    }

    public void setPlaying() {
        setIndex(0);
    }

    public void setPaused() {
        setIndex(1);
    }

    public void setUnavailable() {
        setIndex(2);
    }

    public boolean isFocusEnabled() {
        return getIndex() != 2;
    }
}
