/*
 * Extends Leanback's transport row presenter to take over seek-bar key handling, show formatted
 * time labels, report the row's height and focus the primary controls dock once.
 * createRowViewHolder finds the views, stores them in fields and installs the layout listeners.
 * The owner passes in a PlaybackTransportListener, which receives fast-forward, rewind, seek-end
 * and height callbacks. The fields hold the views of the most recently created row holder, and
 * updateTime and focusControlsDock act on those.
 */
package ua.lormelor.androidtv.playback;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.SeekBar;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.leanback.widget.RowPresenter;

import logging.DebugLog;
import ua.lormelor.androidtv.old.R;

public class PlaybackTransportPresenter extends PlaybackTransportRowPresenter {

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView separateTimeView;
    private TextView currentTimeView;
    private FrameLayout controlsDock;
    /**
     * Last height sent to the listener. It starts at 0, so the first layout with a non-zero height
     * is reported.
     */
    private int height = 0;
    private PlaybackTransportListener listener;
    /**
     * Set by a seek key press and cleared on the next key release, so onSeekEnd fires once per
     * seek gesture.
     */
    private boolean seeking = false;
    /**
     * Stored settings that setupSeekBar applies, which lets configureSeekBar be called before the
     * seek bar exists.
     */
    private boolean focusable = false;
    private int progressColor = Color.WHITE;
    private FrameLayout secondaryControlsDock;


    private void hideTimeViews() {
        totalTimeView.setVisibility(View.GONE);
        currentTimeView.setVisibility(View.GONE);
    }

    @SuppressLint("RestrictedApi")
    private void setupSeekBar() {
        // configureSeekBar can run before createRowViewHolder has found the seek bar. Its values are kept in fields
        // and applied when createRowViewHolder calls this again.
        if (seekBar == null) return;

        seekBar.setFocusable(focusable);
        seekBar.setProgressColor(progressColor);
        // Replaces the seek bar's key handling, so seeking is driven by the listener rather than
        // by the bar's own progress.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keycode, KeyEvent keyEvent) {
                // Repeated ACTION_DOWN events from a held key call onFastForward or onRewind on
                // each repeat.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_PLUS:
                            seeking = true;
                            if (listener != null) {
                                listener.onFastForward();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_MINUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            seeking = true;
                            if (listener != null) {
                                listener.onRewind();
                            }
                            return true;
                    }

                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP && seeking) {
                    if (listener != null) {
                        listener.onSeekEnd();
                    }
                    seeking = false;
                    return true;
                }

                // Other keys are not consumed, so normal focus navigation and default handling
                // still apply.
                return false;
            }
        });
    }

    private void showTimeViews() {
        totalTimeView.setVisibility(View.VISIBLE);
        separateTimeView.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);
        totalTimeView.setAlpha(1f);
        currentTimeView.setAlpha(1f);
        separateTimeView.setAlpha(1f);
    }

    void focusControlsDock() {
        if (controlsDock != null) {
            controlsDock.requestFocus();
        }
    }

    void setListener(PlaybackTransportListener listener) {
        this.listener = listener;
    }

    /**
     * progress and duration are unboxed, so neither may be null. A progress of 0 or less hides the
     * time labels. Example: progress 3725500 ms gives 3725 s, so h=1, m=2, s=5, shown as
     * "1:02:05". The progress text goes into totalTimeView and the duration text into
     * currentTimeView.
     */
    void updateTime(Long progress, Long duration) {
        if (progress > 0) {

            showTimeViews();

            int progressSec = (int) (progress / 1000);
            int hours = progressSec / 3600;
            int minutes = (progressSec % 3600) / 60;
            int seconds = progressSec % 60;
            totalTimeView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));

            int durationSec = (int) (duration / 1000);
            hours = durationSec / 3600;
            minutes = (durationSec % 3600) / 60;
            seconds = durationSec % 60;

            currentTimeView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
        } else {
            hideTimeViews();
        }
    }

    /**
     * Safe to call at any time: the values are kept, and applied now only if the seek bar has
     * already been found.
     */
    public void configureSeekBar(Boolean focusable, int progressColor) {
        this.focusable = focusable;
        this.progressColor = progressColor;
        setupSeekBar();
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup viewGroup) {
        // The row view exists only after the base class has created it, so all lookups happen
        // here.
        RowPresenter.ViewHolder holder = super.createRowViewHolder(viewGroup);
        seekBar = holder.view.findViewById(R.id.playback_progress);
        totalTimeView = holder.view.findViewById(R.id.total_time);
        separateTimeView = holder.view.findViewById(R.id.separate_time);
        currentTimeView = holder.view.findViewById(R.id.current_time);

        setupSeekBar();

        // Fires on every layout pass, but the listener is called only when the height actually
        // changes.
        holder.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                if (height != PlaybackTransportPresenter.this.height) {
                    PlaybackTransportPresenter.this.height = height;

                    if (listener != null) {
                        DebugLog.log("onHeightChanged %s", PlaybackTransportPresenter.this.height);
                        listener.onHeightChanged(PlaybackTransportPresenter.this.height);
                    }
                }
            }
        });

        secondaryControlsDock = holder.view.findViewById(R.id.secondary_controls_dock);

        // Focus the primary controls dock once, after the first layout pass
        final boolean[] controlsDockFound = {false};
        secondaryControlsDock.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!controlsDockFound[0]) {
                    controlsDockFound[0] = true;
                    // Assumes the dock's first child is a LinearLayout whose third child is a
                    // FrameLayout. A different structure throws a ClassCastException here. Until
                    // this runs, focusControlsDock does nothing.
                    LinearLayout controlsParent = (LinearLayout) PlaybackTransportPresenter.this.secondaryControlsDock.getChildAt(0);
                    PlaybackTransportPresenter.this.controlsDock = (FrameLayout) controlsParent.getChildAt(2);
                    focusControlsDock();
                }
            }
        });

        return holder;
    }

    /**
     * Callbacks the owner supplies through setListener. Every call site checks for null, so no
     * listener is required.
     */
    interface PlaybackTransportListener {
        void onFastForward();

        void onHeightChanged(int height);

        void onRewind();

        void onSeekEnd();
    }
}
