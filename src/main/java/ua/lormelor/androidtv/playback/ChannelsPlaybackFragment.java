/*
 * Drives a TV playback screen: a video surface sits under a Leanback rows fragment whose first row
 * is a playback controls row and whose second row is a strip of channel cards, with an EPG overlay
 * child fragment and a full-guide dialog on top. Playback itself sits behind empty protected
 * hooks, and player events arrive through PlayerEventListener. Callers feed in channels, progress,
 * errors and quality through the public and protected setters. The shared state is currentChannel,
 * currentProgram, playbackType and errorInfo: changeChannel and setProgram move between live air
 * and archive, updateProgress maps player time onto the program's timeline, and updateControls and
 * the description presenter redraw from that state. Paired fade animators and a delayed hide
 * message show and hide the controls, channel row and overlay. onCreate must run before
 * onCreateView, because it creates the animators, the presenters and the surface callback.
 */
package ua.lormelor.androidtv.playback;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BaseOnItemViewSelectedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import actions.FastForwardAction;
import actions.PlayPauseAction;
import actions.LiveAction;
import actions.NextProgramAction;
import actions.PreviousProgramAction;
import actions.QualityAction;
import actions.RewindAction;
import actions.SettingsAction;
import actions.ZoomAction;

import app.channels.ChannelRepository;
import app.channels.LiteProgramCache;
import app.channels.ProgramRepository;
import app.channels.SessionManager;

import app.ui.dialogs.EpgDialog;
import app.ui.dialogs.VideoSettingsDialog;

import epg.EpgAction;
import epg.EpgFragment;

import formatters.TimeFormatter;

import logging.DebugLog;

import app.tv.cards.ChannelPresenter;

import app.connection.AppUtils;

import ua.lormelor.androidtv.ChannelDetailsPresenter;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.Program;

/**
 * The empty protected hooks further down are the extension points: this class calls them on key
 * presses, seek requests, surface creation and player events. The setters (setChannels,
 * selectChannel, setErrorInfo, updateProgress, setHighQuality, setPlayPauseState) are how the
 * playing side pushes state in.
 */
public class ChannelsPlaybackFragment extends Fragment {

    private FirebaseAnalytics analytics;
    View rootView;

    @BindView(R.id.playback_fragment_background)
    View mBackgroundView;

    @BindView(R.id.surface_view)
    SurfaceView mVideoSurfaceView;

    @BindView(R.id.progress)
    ProgressBar mProgressView;

    @BindView(R.id.shutter)
    View mShutterView;

    @BindView(R.id.clock)
    TextView mClock;

    @BindView(R.id.channel_icon)
    ImageView channelIcon;

    @BindView(R.id.current_program_title)
    TextView currentProgramTitle;

    @BindView(R.id.next_program_title)
    TextView nextProgramTitle;

    @BindView(R.id.info_container)
    LinearLayout infoContainer;

    @BindView(R.id.image_radio)
    ImageView imageRadio;

    RowsSupportFragment controlsFragment;
    ArrayObjectAdapter rowsAdapter;
    DefaultTrackSelector trackSelector;
    EpgFragment epgFragment;

    HorizontalGridView rowsGrid;
    ArrayObjectAdapter channelAdapter;
    VideoSettingsDialog trackSelectionDialog;

    ChannelDescriptionPresenter descriptionPresenter;
    PlaybackTransportPresenter playbackControls;
    ClassPresenterSelector presenterSelector;
    PlaybackControlsRow controlsRow;

    // Actions
    FavoriteAction favoriteAction;
    QualityAction qualityAction;
    PlayPauseAction playPauseAction;
    RewindAction rewindAction;
    FastForwardAction fastForwardAction;
    NextProgramAction nextProgramAction;
    PreviousProgramAction previousProgramAction;
    LiveAction liveAction;
    SettingsAction settingsAction;

    ZoomAction zoomAction;

    /**
     * Gates updateControls, the channel details, the radio icon and focus tracking in
     * onItemSelected. onViewCreated resets it and sets it true only when both a current channel
     * and a channel list exist before the view is created. onDestroyView clears it again.
     */
    boolean channelsLoaded = false;
    /**
     * Logical visibility of the controls, starting as shown. setControlsVisibility compares
     * against it to skip repeated requests. The value can stay true while the controls are faded
     * under the EPG overlay.
     */
    boolean controlsVisible = true;
    /**
     * True while the EPG overlay is shown. showChannelPicker(false) sets it and fadeOutOverlay
     * clears it. While it is set, handleInputEvent lets every event through untouched.
     */
    boolean overlayVisible = false;
    boolean highQuality = true;

    /**
     * Wall-clock instant that timeshift position zero maps to. In TIMESHIFT, updateProgress adds
     * the player's position and duration to it to place the bar inside the program.
     */
    Date timeshiftStart = new Date();

    /**
     * While true, updateProgress shows the player's position instead of wall-clock time in AIR. It
     * also skips the automatic jump to the next archive program and the smoothing animation, so
     * the bar follows the seek directly.
     */
    public boolean seeking = false;
    long minSeekPosition = 0;
    public PlaybackType playbackType = PlaybackType.AIR;
    /**
     * Starts as an empty animator so that the first cancel() in updateProgress has an object to
     * act on. Each large jump replaces it.
     */
    ValueAnimator seekAnimator = ValueAnimator.ofInt();

    /**
     * Both sizes stay zero until the first onVideoSizeChanged, and applyVideoSize does nothing
     * while their sum is zero.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Backing list for the channel card row. setChannels compares by reference, so passing the
     * same list object again does not refresh the row.
     */
    private ArrayList<Channel> channels;
    private Channel currentChannel;
    /**
     * The card currently highlighted in the channel row. It can differ from currentChannel, and
     * the description area shows this one.
     */
    private Channel focusedChannel;
    private Program currentProgram;
    private Program focusedProgram;
    private Program focusedNextProgram;
    private ChannelCategory channelCategory;
    /**
     * Last Action highlighted in the rows fragment, or null after a non-action item is selected.
     * Centre key press and release use it to start and stop seeking.
     */
    private Action selectedItem;
    /**
     * Set by switchToArchive for a fixed list of channel ids and cleared by switchToAir.
     */
    boolean specialChannel = false;

    private VideoScale videoScale = VideoScale.FIT;

    PlayerEventListener playerListener;

    /**
     * Message code for the delayed auto-hide. It is removed before every resend, so at most one
     * hide is pending at a time.
     */
    private static int HIDE_CONTROLS_MESSAGE = 1;
    /**
     * Both curves use steepness 100 and offset 0; see the interpolator classes for their shape.
     */
    private TimeInterpolator fadeInInterpolator = new EaseInInterpolator(100, 0);
    private TimeInterpolator fadeOutInterpolator = new EaseOutInterpolator(100, 0);

    private final BaseOnItemViewSelectedListener itemSelectedListener =
        (itemViewHolder, item, rowViewHolder, row) -> onItemSelected(itemViewHolder, item, rowViewHolder, row);

    /**
     * Holds the fragment only weakly, so a pending delayed hide does not keep the fragment
     * reachable. If the fragment is gone when the message fires, the message is dropped.
     */
    private final Handler handler = new WeakHandler(new WeakReference<>(this));

    /**
     * Delay in ms before controls auto-hide. onCreate sets it and scheduleControlsHide changes it.
     */
    int hideDelay;
    /**
     * Alpha from 0 to 255 applied to the background view's drawable. onCreateView sets it to 255
     * before applyBackground, so the screen starts fully covered.
     */
    int backgroundAlpha;
    int backgroundColor;
    /**
     * Slide distance for faded rows. Views are moved by fadeTranslateY * (1 - alpha): the full
     * distance when transparent and zero when opaque.
     */
    int fadeTranslateY;
    ValueAnimator backgroundFadeIn;
    ValueAnimator backgroundFadeOut;
    ValueAnimator controlsFadeIn;
    ValueAnimator controlsFadeOut;
    ValueAnimator rowFadeIn;
    ValueAnimator rowFadeOut;
    ValueAnimator overlayFadeIn;
    ValueAnimator overlayFadeOut;

    /**
     * A non-null value puts the screen into error mode. The action rows are replaced by a single
     * label action, auto-hide is suppressed, updateControls returns early and the description
     * shows the message.
     */
    ErrorInfo errorInfo;

    Animator.AnimatorListener backgroundFadeOutListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // Once the background has faded out with the hidden controls, row 0 is selected
            // without animation, so the next reveal starts on the controls row.
            if (controlsFragment != null) {
                controlsFragment.setSelectedPosition(0, false);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    Animator.AnimatorListener backgroundFadeInListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    private Animator.AnimatorListener overlayFadeInListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            // The EPG is enabled at the start of its fade-in, so it can take input while it
            // becomes visible.
            if (epgFragment != null) {
                epgFragment.enable();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    private Animator.AnimatorListener overlayFadeOutListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // At the end of the overlay fade-out the EPG is disabled and emptied, then focus goes
            // back to the rows grid so the remote keeps working on the controls.
            if (epgFragment != null) {
                epgFragment.disable();
                epgFragment.setChannelAndProgram(null, null);
            }
            if (getVerticalGrid() != null) {
                getVerticalGrid().requestFocus();
            }
            if (epgFragment != null) {
                epgFragment.disable();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    private final BaseGridView.OnTouchInterceptListener touchInterceptListener =
        event -> handleInputEvent(event);

    private final BaseGridView.OnKeyInterceptListener keyInterceptListener =
        event -> handleInputEvent(event);
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. It runs
     * the delayed full program request, which changeChannel and setProgram cancel.
     */
    private Handler programRequestHandler = new Handler();

    /**
     * Asks ProgramRepository for the current channel's programs. When they load, it recomputes the
     * on-air program and the focused card's programs. A failure is ignored.
     */
    private Runnable fullProgramRequest = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire from a delayed post after the fragment has left its activity,
            // and the repository call needs one.
            if (getActivity() == null) {
                return;
            }
            if (currentChannel != null) {
                DebugLog.debug("FULL PROGRAM WILL BE REQUESTED NOW! for channel");
                ProgramRepository.requestPrograms(getActivity(), currentChannel, new ProgramRepository.ProgramsListener() {
                    @Override
                    public void onProgramsLoaded(ArrayList<Program> programs, Channel channel) {
                        DebugLog.debug("onProgram");
                        updateCurrentProgram();
                        updateSelectedProgram();
                    }

                    @Override
                    public void onProgramsFailed(Channel channel) {

                    }
                }, true);
            }
        }
    };

    /**
     * Only rewind and fast-forward react: a press starts a seek through onSeekRequested (true
     * means forward), and a release ends it through onSeekStopped. Any other highlighted action is
     * ignored.
     */
    private void toggleSelectedAction(boolean active) {
        if (selectedItem != null && (selectedItem instanceof RewindAction || selectedItem instanceof FastForwardAction)) {
            if (active) {
                if (selectedItem instanceof FastForwardAction) {
                    onSeekRequested(true);
                } else if (selectedItem instanceof RewindAction) {
                    onSeekRequested(false);
                }
            } else {
                onSeekStopped();
            }
        }
    }

    /**
     * Channel cards sized from the small card dimension resources. The 90 and 118 defaults are
     * replaced in the constructor, before any binding.
     */
    class ChannelCardPresenter extends ChannelPresenter {
        private int cardWidth = 90;
        private int cardHeight = 118;

        public ChannelCardPresenter(Context context) {
            super(context);
            cardWidth = Math.round(context.getResources().getDimension(R.dimen.small_channel_card_width));
            cardHeight = Math.round(context.getResources().getDimension(R.dimen.small_channel_card_height));
        }

        @Override
        public void bindItem(Object item, ImageCardView viewHolder) {
            super.bindItem(item, viewHolder);
            // bindItem can run after the fragment has left its activity. The resize is then
            // skipped.
            if (getActivity() != null) {
                viewHolder.setMainImageDimensions(cardWidth, cardHeight);
            }
        }
    }

    /**
     * Fills the description area of the controls row with either the focused channel's logo and
     * programs or the current error. It keeps the last bound ViewHolder, so refresh() can redraw
     * without a new bind.
     */
    private class ChannelDescriptionPresenter extends ChannelDetailsPresenter {

        private final TimeFormatter timeFormatter = new TimeFormatter();
        private ViewHolder descriptionHolder;

        ChannelDescriptionPresenter() {

        }

        @Override
        protected void bindDetails(ViewHolder vh, Object item) {
            // Storing the holder lets later calls to refresh() from updateDescription update the
            // same views.
            descriptionHolder = vh;
            refresh();
        }

        @SuppressLint("SetTextI18n")
        void showChannelDetails() {
            DebugLog.debug("showChannelDetails");
            // Skipped until channels are loaded, so nothing is drawn from a half-set fragment.
            if (!channelsLoaded) return;
            if (focusedChannel != null) {
                if (focusedChannel.getImage() != null) {
                    if (channelIcon != null) {
                        Glide.with(requireActivity())
                            .load(focusedChannel.getImage())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.channel_placeholder)
                            .error(R.drawable.channel_placeholder)
                            .fallback(R.drawable.channel_placeholder)
                            .into(channelIcon);
                    }
                }

                // For the playing channel, currentProgram is used, which may be an archive program
                // picked in the guide. For any other card, the focused on-air program is used.
                Program currentFocusedProgram = focusedChannel == currentChannel ? currentProgram : focusedProgram;
                if (currentFocusedProgram != null) {
                    // The label is "on air" for other channels and for the playing channel while
                    // live (AIR or TIMESHIFT). For example, the playing channel in ARCHIVE gets
                    // the in-recording label.
                    String onAirText = focusedChannel == currentChannel ?
                        (isPlayingLive() ? getActivity().getResources().getString(R.string.on_air) :
                            getActivity().getResources().getString(R.string.in_recording)) :
                        getActivity().getResources().getString(R.string.on_air);
                    currentProgramTitle.setText(onAirText + ":  " + currentFocusedProgram.getTitle());
                    currentProgramTitle.setVisibility(View.VISIBLE);

                    if (focusedNextProgram != null) {
                        // Shows the start time from TimeFormatter, then the title, for example
                        // "21:00: News". The line is hidden when no next program is known.
                        nextProgramTitle.setText(timeFormatter.formatTime(focusedNextProgram.getStart()) + ": " + focusedNextProgram.getTitle());
                        nextProgramTitle.setVisibility(View.VISIBLE);
                    } else {
                        nextProgramTitle.setVisibility(View.GONE);
                    }
                } else {
                    currentProgramTitle.setVisibility(View.GONE);
                    nextProgramTitle.setVisibility(View.GONE);
                }
            }
            // The holder's own title and subtitle are hidden and cleared, because program text
            // goes into the separate currentProgramTitle and nextProgramTitle views.
            if (descriptionHolder != null) {
                descriptionHolder.hideAlertIcon();
                descriptionHolder.getTitleView().setVisibility(View.GONE);
                descriptionHolder.getSubtitleView().setVisibility(View.GONE);
                descriptionHolder.getTitleView().setText(null);
                descriptionHolder.getSubtitleView().setText(null);
            }
        }

        void showError() {
            DebugLog.debug("showError %s", errorInfo);
            // Nothing is drawn until a holder has been bound and an error is set.
            if (descriptionHolder == null || errorInfo == null) {
                return;
            }
            descriptionHolder.showAlertIcon();
            // The error message takes the title line, and the program views are hidden so they do
            // not show next to the alert.
            descriptionHolder.getTitleView().setText(errorInfo.getMessage());
            descriptionHolder.getSubtitleView().setText(null);
            descriptionHolder.getSubtitleView().setVisibility(View.GONE);
            currentProgramTitle.setVisibility(View.GONE);
            nextProgramTitle.setVisibility(View.GONE);
        }

        /**
         * Chooses between the error view and the channel details; errorInfo being non-null wins.
         */
        void refresh() {
            DebugLog.debug("updateDescription");
            if (errorInfo == null) {
                showChannelDetails();
            } else {
                DebugLog.debug("updateDescription mError: %s", errorInfo.getMessage());
                showError();
            }

        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so updates only arrive while the
     * fragment is resumed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                // The time tick arrives once a minute. It advances the on-air program and the
                // clock, and debounces a full program request 2 s later.
                case Intent.ACTION_TIME_TICK:
                    DebugLog.debug("ACTION_TIME_TICK");
                    updateCurrentProgram();
                    updateSelectedProgram();
                    updateClock();
                    scheduleFullProgramRequest();
                    break;
                // This custom update is only logged; no view changes.
                case "lormelor.Broadcast.FullProgramsUpdated":
                    DebugLog.debug("FULL_PROGRAMS_UPDATED");
                    break;
                // Both favorite broadcasts call rebuildRows. Once rows exist, that switches the
                // favorite action's icon index to match the channel.
                case "lormelor.Broadcast.ChannelAddedToFavorites":
                case "lormelor.Broadcast.ChannelRemovedFromFavorites":
                    rebuildRows();
                    break;
                // A lite program cache update refreshes only the focused card's programs and the
                // description.
                case "lormelor.Broadcast.LiteProgramUpdated":
                    updateSelectedProgram();
                    break;
            }
        }
    };

    /**
     * cycleVideoScale steps FIT to STRETCH to FILL and back to FIT. Preferences store the ordinal,
     * so reordering the constants changes the meaning of saved values.
     */
    public enum VideoScale {
        FIT, FILL, STRETCH
    }

    /**
     * AIR and TIMESHIFT both count as live in isPlayingLive; ARCHIVE is playback of a recorded
     * program.
     */
    public enum PlaybackType {
        AIR, TIMESHIFT, ARCHIVE
    }

    /**
     * curve(x) = 1 - s^-x + offset*x, scaled so that f(0) = 0 and f(1) = 1. With s = 100 and
     * offset 0, curve(1) = 0.99 and the normalizer is about 1.0101. Input 0.5 gives (1 - 0.1) *
     * 1.0101, about 0.91, so most of the change happens early.
     */
    public class EaseInInterpolator implements TimeInterpolator {
        int steepness;
        int offset;
        final float normalizer;

        public EaseInInterpolator(int steepness, int offset) {
            this.steepness = steepness;
            this.offset = offset;
            normalizer = 1f / curve(1, steepness, offset);
        }

        float curve(float x, int steepness, int offset) {
            return (float) -Math.pow(steepness, -x) + 1f + offset * x;
        }

        @Override
        public float getInterpolation(float input) {
            return curve(input, steepness, offset) * normalizer;
        }
    }

    /**
     * Mirror image of the other curve: 1 - f(1 - x). With s = 100, input 0.5 gives 1 - 0.91 =
     * about 0.09, and the ends still map 0 to 0 and 1 to 1, so most of the change happens late.
     */
    public class EaseOutInterpolator implements TimeInterpolator {
        int steepness;
        int offset;
        final float normalizer;

        public EaseOutInterpolator(int steepness, int offset) {
            this.steepness = steepness;
            this.offset = offset;
            normalizer = 1f / curve(1, steepness, offset);
        }

        float curve(float x, int steepness, int offset) {
            return (float) -Math.pow(steepness, -x) + 1f + offset * x;
        }

        @Override
        public float getInterpolation(float input) {
            return 1f - curve(1 - input, steepness, offset) * normalizer;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the surface layout and binds the views. It relies on playerListener, which
        // onCreate has already created.
        rootView = inflater.inflate(R.layout.video_surface_fragment, container, false);

        ButterKnife.bind(this, rootView);

        // An existing controls fragment from an earlier state is reused, so a second one is not
        // added to the same container.
        controlsFragment = (RowsSupportFragment) getChildFragmentManager().findFragmentById(R.id.playback_controls_dock);
        if (controlsFragment == null) {
            controlsFragment = new RowsSupportFragment();
            getChildFragmentManager().beginTransaction()
                .replace(R.id.playback_controls_dock, controlsFragment)
                .commit();
        }

        controlsFragment.setOnItemViewSelectedListener(itemSelectedListener);

        // The surface callback forwards surfaceCreated to the onSurfaceReady hook.
        mVideoSurfaceView.getHolder().addCallback(playerListener);

        backgroundAlpha = 255;
        applyBackground();

        // Attaches the rows if rebuildRows already built them before this view existed; otherwise
        // this does nothing.
        attachRowsAdapter();

        return rootView;
    }

    /**
     * The first call builds two rows: the controls row at adapter position 0 and the channel card
     * row at position 1. setSelectedPosition(1), the row fades and the error refresh all depend on
     * that order. Later calls only update the favorite action to match the channel. Nothing
     * happens without a current channel or before initControls has created the presenter selector.
     */
    private void rebuildRows() {
        Channel channel = currentChannel;
        if (channel != null && presenterSelector != null) {
            if (rowsAdapter == null) {
                DebugLog.debug("prepareRows");
                rowsAdapter = new ArrayObjectAdapter(presenterSelector);
                controlsRow = new PlaybackControlsRow(currentChannel);
                controlsRow.setPrimaryActionsAdapter(buildPrimaryActions());
                controlsRow.setSecondaryActionsAdapter(buildSecondaryActions());
                rowsAdapter.add(controlsRow);
                ChannelCardPresenter cardPresenter = new ChannelCardPresenter(getActivity());
                channelAdapter = new ArrayObjectAdapter(cardPresenter);
                rowsAdapter.add(new ListRow(null, channelAdapter));
            } else if (controlsRow != null && favoriteAction != null) {
                // Index 0 is the favorite state and index 1 is the non-favorite state;
                // buildSecondaryActions uses the same mapping.
                if (channel.isFavorite()) {
                    favoriteAction.setIndex(0);
                } else {
                    try {
                        favoriteAction.setIndex(1);
                    } catch (Exception ignored) {
                    }
                }
                // Position 1 is where buildSecondaryActions places the favorite action, right
                // after zoom.
                if (controlsRow.getSecondaryActionsAdapter() instanceof ArrayObjectAdapter) {
                    ((ArrayObjectAdapter) controlsRow.getSecondaryActionsAdapter()).notifyArrayItemRangeChanged(1, 1);
                }
            }
            if (channels != null) {
                setChannels(channels);
            }
            attachRowsAdapter();
        }
    }

    /**
     * The rows are set only when the controls fragment holds a different adapter. Setting them
     * selects row 0 and moves focus into the controls dock after 300 ms.
     */
    private void attachRowsAdapter() {
        if (rowsAdapter != null && controlsFragment != null) {
            ObjectAdapter currentAdapter = controlsFragment.getAdapter();
            if (currentAdapter != rowsAdapter) {
                controlsFragment.setAdapter(rowsAdapter);
                if (controlsFragment != null) {
                    controlsFragment.setSelectedPosition(0, false);
                    new Handler().postDelayed(this::focusControlsDock, 300);
                }
            }
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("lormelor.Broadcast.FullProgramsUpdated");
        intentFilter.addAction("lormelor.Broadcast.ChannelAddedToFavorites");
        intentFilter.addAction("lormelor.Broadcast.ChannelRemovedFromFavorites");
        intentFilter.addAction("lormelor.Broadcast.LiteProgramUpdated");
        // Registered here and unregistered in onPause; the two calls must stay paired.
        AppUtils.registerReceiver(getActivity(), broadcastReceiver, intentFilter);
    }

    /**
     * Order is zoom, favorite (only with a signed-in user and a current channel), EPG, live,
     * quality, settings. The quality action is therefore at index 4 with favorite and 3 without,
     * which setHighQuality relies on.
     */
    ArrayObjectAdapter buildSecondaryActions() {
        ArrayObjectAdapter secondaryActionsAdapter = new ArrayObjectAdapter(new ActionPresenter());

        // Without an activity the actions cannot be built, so an empty adapter is returned and the
        // action fields keep their old values.
        if (getActivity() == null) return secondaryActionsAdapter;

        zoomAction = new ZoomAction(requireContext());
        secondaryActionsAdapter.add(zoomAction);

        if (SessionManager.getUser() != null && currentChannel != null) {
            favoriteAction = new FavoriteAction(getActivity());
            if (currentChannel.isFavorite()) {
                favoriteAction.setIndex(0);
            } else {
                favoriteAction.setIndex(1);
            }
            secondaryActionsAdapter.add(favoriteAction);
        }

        secondaryActionsAdapter.add(new EpgAction(getActivity()));
        liveAction = new LiveAction(getActivity());
        qualityAction = new QualityAction(getActivity());
        secondaryActionsAdapter.add(liveAction);
        secondaryActionsAdapter.add(qualityAction);

        settingsAction = new SettingsAction(getActivity());
        secondaryActionsAdapter.add(settingsAction);

        return secondaryActionsAdapter;
    }

    /**
     * Returns one label action carrying the error's button text, or null when the error has no
     * label, which leaves the row without primary actions.
     */
    ArrayObjectAdapter buildErrorActions() {
        ArrayObjectAdapter secondaryActionsAdapter;

        if (errorInfo != null && errorInfo.getActionLabel() != null) {
            secondaryActionsAdapter = new ArrayObjectAdapter(new ActionPresenter());
            secondaryActionsAdapter.add(new LabelAction(errorInfo.getActionLabel()));
        } else {
            secondaryActionsAdapter = null;
        }

        return secondaryActionsAdapter;
    }

    /**
     * Creates fresh action objects and stores them in the fields, in the order previous, rewind,
     * play/pause, fast-forward, next.
     */
    ArrayObjectAdapter buildPrimaryActions() {
        ArrayObjectAdapter primaryActionsAdapter = new ArrayObjectAdapter(new ActionPresenter());

        if (getActivity() == null) return primaryActionsAdapter;

        rewindAction = new RewindAction(getActivity());
        fastForwardAction = new FastForwardAction(getActivity());
        nextProgramAction = new NextProgramAction(getActivity());
        previousProgramAction = new PreviousProgramAction(getActivity());
        playPauseAction = new PlayPauseAction(getActivity());

        primaryActionsAdapter.add(previousProgramAction);
        primaryActionsAdapter.add(rewindAction);
        primaryActionsAdapter.add(playPauseAction);
        primaryActionsAdapter.add(fastForwardAction);
        primaryActionsAdapter.add(nextProgramAction);

        return primaryActionsAdapter;
    }

    /**
     * Returns to live: switchToAir first, so that updateCurrentProgram then looks up the on-air
     * program.
     */
    protected void playCurrentChannel() {
        DebugLog.debug("playCurrentChannel");
        switchToAir();
        updateCurrentProgram();
        updateControls();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that callbacks arriving between view destruction and the next onViewCreated
        // skip view work.
        channelsLoaded = false;
        super.onDestroyView();
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    public Program getCurrentProgram() {
        return currentProgram;
    }

    VerticalGridView getVerticalGrid() {
        if (controlsFragment == null) {
            return null;
        }
        return controlsFragment.getVerticalGridView();
    }

    public void hideControls(boolean animation) {
        setControlsVisibility(false, animation);
    }

    protected void selectChannel(Channel channel) {
        changeChannel(channel, false);
    }

    /**
     * The pending full program request is cancelled even when the channel does not change. A null
     * or identical channel object does nothing else.
     */
    protected void changeChannel(Channel channel, boolean navigationForward) {

        if (programRequestHandler != null) {
            programRequestHandler.removeCallbacks(fullProgramRequest);
        }

        if (channel != null && channel != currentChannel) {
            DebugLog.debug("setChannel %s %s", channel.getId(), channel.getName());

            // The channel is set first because switchToAir, rebuildRows and updateCurrentProgram
            // all read currentChannel.
            currentChannel = channel;
            updateRadioIcon();
            switchToAir();
            rebuildRows();

            updateCurrentProgram();
            setResultChannel();
            // Clearing any error restores the normal actions and the auto-hide for the new
            // channel.
            setErrorInfo(null);

            if (channels != null && currentChannel != null) {
                int index = channels.indexOf(currentChannel);
                if (index > -1) {
                    // rowsGrid is the card row captured by ChannelGridPresenter. When it holds the
                    // channel, selection follows the new channel.
                    int currentIndex = rowsGrid.getSelectedPosition();
                    if (currentIndex != index) {
                        // Nearby targets scroll, far ones jump. For example, moving from position
                        // 3 to 8 (distance 5) scrolls smoothly, while 3 to 20 jumps at once.
                        if (Math.abs(currentIndex - index) < 7) {
                            rowsGrid.setSelectedPositionSmooth(index);
                        } else {
                            rowsGrid.setSelectedPosition(index);
                        }
                    }
                }
            }
            // An open overlay is pointed at the new channel and its current program.
            if (epgFragment != null && overlayVisible) {
                epgFragment.setChannelAndProgram(currentChannel, currentProgram);
            }
            focusedChannel = currentChannel;
            // Runs the request at once, on this thread, instead of waiting for the delayed post.
            fullProgramRequest.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    protected void hideProgress() {
        if (mProgressView != null) {
            DebugLog.debug("hideProgress");
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Reference comparison: only a different list object replaces the cards through updateRows.
     */
    protected void setChannels(ArrayList<Channel> channels) {
        if (this.channels != channels) {
            System.out.println("my_debug: setChannels " + channels.size());
            this.channels = channels;
            updateRows();
        }
    }

    void hideShutter() {
        if (mShutterView != null) {
            mShutterView.setVisibility(View.GONE);
        }
    }

    protected void setCategory(ChannelCategory channelCategory) {
        this.channelCategory = channelCategory;
    }

    /**
     * Timeshift counts as live, so on-air lookups and the live action treat it like AIR.
     */
    public boolean isPlayingLive() {
        return playbackType == PlaybackType.AIR || playbackType == PlaybackType.TIMESHIFT;
    }

    /**
     * Returns true as soon as any category of the current channel has id 26, and false when there
     * are no categories.
     */
    Boolean isRadioChannel() {
        if (currentChannel != null && currentChannel.getCategories() != null) {
            for (ChannelCategory category : currentChannel.getCategories()) {
                if (category.getId() == 26) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only when the error object changes, by reference. An error hides the spinner, shows the
     * shutter, pins the controls open and swaps the actions for the label action. Clearing it
     * rebuilds fresh primary and secondary actions. The row redraw is posted to rowsGrid so it
     * runs on a later pass of the main loop.
     */
    public void setErrorInfo(ErrorInfo errorInfo) {
        if (this.errorInfo != errorInfo) {
            this.errorInfo = errorInfo;

            if (errorInfo != null) {
                hideProgress();
                showShutter();
                cancelControlsHide();
                showControls(true);
                if (rowsAdapter != null) {
                    if (controlsRow != null) {
                        controlsRow.setSecondaryActionsAdapter(null);
                        controlsRow.setPrimaryActionsAdapter(buildErrorActions());
                        if (rowsGrid != null) {
                            rowsGrid.post(() -> refreshControlsRowForError());
                        }
                    }
                }
            } else {
                // The field is already null here, so scheduleControlsHide passes its error check.
                scheduleControlsHide();
                if (rowsAdapter != null) {
                    if (controlsRow != null) {
                        controlsRow.setPrimaryActionsAdapter(buildPrimaryActions());
                        controlsRow.setSecondaryActionsAdapter(buildSecondaryActions());
                        if (rowsGrid != null) {
                            rowsGrid.post(() -> refreshControlsRowAfterError());
                        }
                    }
                }
            }

            updateDescription();
        }
    }

    /**
     * Only acts once rows exist (liveAction and controlsRow are set). Before that, playbackType
     * keeps its value.
     */
    protected void switchToAir() {
        if (liveAction != null && controlsRow != null) {
            playbackType = PlaybackType.AIR;
            updateControls();
            specialChannel = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unregister in onPause.
        registerBroadcastReceiver();

        if (controlsVisible) {
            scheduleControlsHide();
        }

        // Key and touch events are intercepted on the rows grid so handleInputEvent can act on
        // them before the grid moves focus.
        if (getVerticalGrid() != null) {
            getVerticalGrid().setFocusable(true);
            getVerticalGrid().setFocusableInTouchMode(true);
            getVerticalGrid().setOnTouchInterceptListener(touchInterceptListener);
            getVerticalGrid().setOnKeyInterceptListener(keyInterceptListener);
        }

        updateClock();
    }

    /**
     * Same rows-exist guard as switchToAir. The play/pause action is marked playing before the
     * controls are redrawn for ARCHIVE.
     */
    protected void switchToArchive() {
        if (liveAction != null && controlsRow != null) {
            playPauseAction.setPlaying();
            playbackType = PlaybackType.ARCHIVE;
            updateControls();
            // The flag is set only for these fixed channel ids. It is not cleared here, only in
            // switchToAir.
            List<Integer> specialIds = Arrays.asList(596, 3306, 399, 3382, 1667, 3383);
            if (specialIds.contains(currentChannel.getId())) {
                specialChannel = true;
            }
        }
    }

    /**
     * Maps the player's duration, position and buffered position (ms) onto the bar. Live modes
     * measure against the current program's start, and archive uses the player values as they are.
     */
    public void updateProgress(long duration, long position, long buffered) {
        // Without a known program, an archive channel passes the raw values through and retries
        // the program lookup. Any other channel gets duration 1 and position 0, an empty bar.
        if (currentProgram == null) {
            if (currentChannel.isHasArchive()) {
                controlsRow.setDuration(duration);
                controlsRow.setCurrentPosition(position);
                controlsRow.setBufferedPosition(buffered);
                playbackControls.updateTime(duration, position);
                updateCurrentProgram();
            } else {
                controlsRow.setDuration(1);
                controlsRow.setCurrentPosition(0);
                controlsRow.setBufferedPosition(0);
                playbackControls.updateTime(0L, 0L);
            }
        } else {
            long fixedDuration = 0;
            long fixedPosition = 0;
            long fixedBuffered = 0;
            switch (playbackType) {
                // Bar time is wall time since the program began. For example, a program starting
                // at 10:00 viewed at 10:15 gives position and buffered 900000 ms. While seeking,
                // the player's position is shown instead.
                case AIR:
                    fixedDuration = currentProgram.getDuration();
                    fixedPosition = !seeking ? new Date().getTime() - currentProgram.getStart().getTime() : position;
                    fixedBuffered = new Date().getTime() - currentProgram.getStart().getTime();
                    break;
                // For example, timeshiftStart at 10:05, a player position of 60000 and a program
                // start of 10:00 give 300000 + 60000 = 360000 ms on the bar.
                case TIMESHIFT:
                    fixedDuration = currentProgram.getDuration();
                    fixedPosition = timeshiftStart.getTime() + position - currentProgram.getStart().getTime();
                    fixedBuffered = timeshiftStart.getTime() + duration - currentProgram.getStart().getTime();
                    break;
                case ARCHIVE:
                    fixedDuration = duration;
                    fixedPosition = position;
                    fixedBuffered = buffered;
                    // Reaching the end of an archive program while not seeking moves on to the
                    // next one, or back to live if none has finished yet.
                    if (!seeking) {
                        if (position >= duration) {
                            playNextProgram();
                        }
                    }
                    break;
            }

            controlsRow.setDuration(fixedDuration);
            // Jumps of more than 2 s are animated over 500 ms in whole seconds. For example,
            // moving from 30000 to 90000 animates the integers 30 to 90 and sets value * 1000 on
            // each frame. Smaller changes are set directly.
            if (Math.abs(fixedPosition - controlsRow.getCurrentPosition()) > 2000 && !seeking) {
                seekAnimator.cancel();
                seekAnimator = ValueAnimator.ofInt((int) (controlsRow.getCurrentPosition() / 1000), (int) (fixedPosition / 1000));
                seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // A seek that starts mid-animation stops the animation from overwriting
                        // the position the user is moving.
                        if (!seeking) {
                            int value = (Integer) animation.getAnimatedValue();
                            long currentPosition = value * 1000;
                            controlsRow.setCurrentPosition(currentPosition);
                        }
                    }
                });
                seekAnimator.setDuration(500);
                seekAnimator.start();
            } else {
                controlsRow.setCurrentPosition(fixedPosition);
            }
            controlsRow.setBufferedPosition(fixedBuffered);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the controls first, even for null. A program not airing now switches to archive, but
     * only for a signed-in user and a program with an archive. A program airing now, picked while
     * in ARCHIVE, returns to live without a dialog.
     */
    protected void setProgram(Program program) {
        hideControls(true);

        if (program == null) return;

        if (programRequestHandler != null) {
            programRequestHandler.removeCallbacks(fullProgramRequest);
        }

        Date now = new Date();
        // Live test: start before now and stop after now. A program that has ended or has not
        // started counts as not live.
        if (!(program.getStart().before(now) && program.getStop().after(now))) {
            setErrorInfo(null);
            if (SessionManager.getUser() != null && program.isHasArchive()) {
                switchToArchive();
                currentProgram = program;
                updateDescription();
                updateControls();
            }
        } else if (playbackType == PlaybackType.ARCHIVE) {
            confirmGoLive(false);
        }
    }

    /**
     * Places the rows so the selector sits near the bottom: offset = screen height - (0.3 * card
     * height + selector height / 2). For example, on a 1080 px screen with a 118 px card and a 200
     * px selector, 1080 - (35.4 + 100) truncates to 944.
     */
    void adjustRowAlignment(int height) {
        VerticalGridView verticalGridView = getVerticalGrid();
        if (verticalGridView == null) {
            DebugLog.debug("onHeightChanged return");
            return;
        }
        float screenHeight = getResources().getDisplayMetrics().heightPixels;
        float offset = getResources().getDimension(R.dimen.small_channel_card_height) * 0.3F;
        int newOffset = (int) (screenHeight - (offset + height / 2));
        verticalGridView.setWindowAlignmentOffset(newOffset);
        verticalGridView.setWindowAlignmentOffsetPercent(BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        // align to the high edge
        verticalGridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset on every view creation, because onDestroyView cleared channelsLoaded and a new
        // view starts with controls shown.
        controlsVisible = true;
        channelsLoaded = false;

        // When both the channel and the list were set before the view, the card row fades in after
        // 1 s and the actions are brought up to date.
        if (currentChannel != null && channels != null) {
            channelsLoaded = true;
            new Handler().postDelayed(this::revealRows, 1000);
            updateControls();
        }

        // The EPG overlay is created only when a channel exists at view creation, so epgFragment
        // can stay null and the guide key then does nothing.
        if (currentChannel != null) {
            epgFragment = new EpgFragment(new EpgFragment.EpgListener() {
                @Override
                public void onRightEdge() {
                }

                @Override
                public void onProgramClicked(Program program) {
                    DebugLog.debug("onOKPressed 1");
                    setProgram(program);
                }

                @Override
                public void onLeftEdge() {

                }

                // Back from the overlay fades it out, brings the controls back 300 ms later,
                // re-arms the auto-hide and calls the onOverlayHidden hook.
                @Override
                public void onBack() {
                    fadeOutOverlay(true);
                    new Handler().postDelayed(this::fadeInControls, 300);
                    scheduleControlsHide();
                    onOverlayHidden();
                }

                private void fadeInControls() {
                    fadeInControlsAndRows(true);
                }
            });

            getChildFragmentManager().beginTransaction()
                .replace(R.id.epg_fragment, epgFragment)
                .commit();

            // Hides the overlay at once. The fade-out listener still runs at the end, which
            // disables the EPG and clears overlayVisible.
            fadeOutOverlay(false);

            updateRadioIcon();
        }
    }

    public void showControls(boolean animation) {
        setControlsVisibility(true, animation);
    }

    /**
     * Shows or hides the background, controls row and channel row together. The animation flag
     * only selects animated or instant fades.
     */
    void setControlsVisibility(boolean showControls, boolean animation) {
        DebugLog.debug("showControlsOverlay: show %s, animation %s", showControls, animation);

        if (getView() == null) return;

        // When isResumed() is false, the change is always applied without animation.
        if (!isResumed()) {
            animation = false;
        }
        // Repeat requests change nothing. A non-animated one finishes any running fade, so the
        // views land in their final state immediately.
        if (showControls == controlsVisible) {
            if (!animation) {
                endRunningAnimator(backgroundFadeIn, backgroundFadeOut);
                endRunningAnimator(controlsFadeIn, controlsFadeOut);
                endRunningAnimator(rowFadeIn, rowFadeOut);
            }
            return;
        }

        controlsVisible = showControls;

        // Hiding cancels any pending auto-hide so it does not fire a second time.
        if (!showControls) {
            cancelControlsHide();
        }

        if (showControls) {
            crossFadeAnimators(backgroundFadeOut, backgroundFadeIn, animation);
            fadeInControlsAndRows(animation);
        } else {
            crossFadeAnimators(backgroundFadeIn, backgroundFadeOut, animation);
            // While the overlay is up, the controls are already faded, so hiding fades the overlay
            // instead.
            if (overlayVisible) {
                fadeOutOverlay(animation);
            } else {
                fadeOutControlsAndRows(animation);
            }
        }
    }

    /**
     * Does nothing without a signed-in user. The channel's own favorite flag chooses add or
     * remove, and each branch logs an analytics event and shows a toast.
     */
    public void toggleFavorite(Channel channel) {
        if (SessionManager.getUser() != null) {
            if (!channel.isFavorite()) {
                ChannelRepository.addToFavorites(getActivity(), channel);
                logFavoriteAdded(channel);
                Toast.makeText(requireContext(), getString(R.string.channel_added_to_favorite), Toast.LENGTH_SHORT).show();
            } else {
                ChannelRepository.removeFromFavorites(getActivity(), channel);
                logFavoriteRemoved(channel);
                Toast.makeText(requireContext(), getString(R.string.channel_removed_from_favorite), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs built rows and a quality action. Only a real change notifies the adapter slot: index 4
     * when the favorite action is present, 3 otherwise, following the order in
     * buildSecondaryActions.
     */
    void setHighQuality(boolean highQuality) {
        if (controlsRow == null || qualityAction == null) return;
        if (highQuality != this.highQuality) {
            this.highQuality = highQuality;
            // The quality action's enabled state follows the high-quality flag directly.
            qualityAction.setEnabled(this.highQuality);
            ArrayObjectAdapter secondaryActions = (ArrayObjectAdapter) controlsRow.getSecondaryActionsAdapter();
            if (secondaryActions != null) {
                secondaryActions.notifyArrayItemRangeChanged(SessionManager.getUser() != null && favoriteAction != null ? 4 : 3, 1);
            }
        }
    }

    /**
     * Sets the play/pause icon and redraws both action rows; before the rows exist it does
     * nothing.
     */
    void setPlayPauseState(boolean state) {
        if (playPauseAction == null || controlsRow == null) return;

        if (state) {
            playPauseAction.setPlaying();
        } else {
            playPauseAction.setPaused();
        }
        refreshControlRows();
    }

    /**
     * Each press moves to the next scale, resizes the surface and saves the choice under the
     * current channel's key.
     */
    public void cycleVideoScale() {
        switch (videoScale) {
            case FIT:
                videoScale = VideoScale.STRETCH;
                break;
            case FILL:
                videoScale = VideoScale.FIT;
                break;
            case STRETCH:
            default:
                videoScale = VideoScale.FILL;
                break;
        }

        applyVideoSize();
        saveZoomPreference(currentChannel, videoScale);
    }

    /**
     * Returns early in error mode, because the action rows then hold only the label action. It
     * also waits for a channel and loaded channels. The switch sets each action's enabled state
     * for the playback type. For example, in AIR rewind follows the channel's archive flag and
     * fast-forward and next are off.
     */
    public void updateControls() {
        if (errorInfo != null) return;

        if (currentChannel != null && channelsLoaded) {
            Program previousArchiveProgram = ProgramRepository.getPreviousArchiveProgram(currentProgram, currentChannel);
            Program nextArchiveProgram = ProgramRepository.getNextArchiveProgram(currentProgram, currentChannel);

            previousProgramAction.setEnabled(previousArchiveProgram != null && previousArchiveProgram.isHasArchive());
            nextProgramAction.setEnabled(nextArchiveProgram != null && playbackType == PlaybackType.ARCHIVE);

            DebugLog.debug("updateControls: playbackType %s", playbackType);
            switch (playbackType) {
                case AIR:
                    previousProgramAction.setEnabled(previousArchiveProgram != null && previousArchiveProgram.isHasArchive());
                    nextProgramAction.setEnabled(false);
                    rewindAction.setEnabled(currentChannel.isHasArchive());
                    fastForwardAction.setEnabled(false);
                    break;
                case TIMESHIFT:
                    previousProgramAction.setEnabled(previousArchiveProgram != null && previousArchiveProgram.isHasArchive());
                    nextProgramAction.setEnabled(false);
                    rewindAction.setEnabled(true);
                    fastForwardAction.setEnabled(true);
                    break;
                case ARCHIVE:
                    previousProgramAction.setEnabled(previousArchiveProgram != null && previousArchiveProgram.isHasArchive());
                    nextProgramAction.setEnabled(nextArchiveProgram != null);
                    rewindAction.setEnabled(true);
                    fastForwardAction.setEnabled(true);
                    break;
            }

            // Three looks: live with archive shows a red seekable bar, live without archive shows
            // a white non-seekable bar with play/pause unavailable, and archive playback shows a
            // green seekable bar.
            if (isPlayingLive() && currentChannel.isHasArchive()) {
                DebugLog.debug("updateControls has archive");
                liveAction.setLiveWithArchive();
                playbackControls.configureSeekBar(true, Color.RED);
                playPauseAction.setPlaying();
            } else if (isPlayingLive() && !currentChannel.isHasArchive()) {
                DebugLog.debug("updateControls no archive");
                playbackControls.configureSeekBar(false, Color.WHITE);
                playPauseAction.setUnavailable();
                liveAction.setLiveWithoutArchive();
            } else {
                DebugLog.debug("updateControls program");
                playbackControls.configureSeekBar(true, Color.GREEN);
                playPauseAction.setPlaying();
                liveAction.setNotLive();
            }
            refreshControlRows();
        }
    }

    protected void showProgress() {
        // The spinner is not shown over an error.
        if (mProgressView != null && errorInfo == null) {
            DebugLog.debug("showProgress");
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    void showShutter() {
        if (mShutterView != null) {
            mShutterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the controls at once and restarts the auto-hide countdown; used on most key presses.
     */
    public void resetControlsTimer() {
        DebugLog.debug("tickle");
        cancelControlsHide();
        showControls(true);
        scheduleControlsHide();
    }

    /**
     * Replaces every card with the current list. It does nothing until the card adapter exists.
     */
    protected void updateRows() {
        if (channelAdapter == null || channels == null) {
            return;
        }
        System.out.println("my_debug: updateRows " + channels.size());
        channelAdapter.clear();
        channelAdapter.addAll(0, channels);
    }

    /**
     * Records the size before resizing, so applyVideoSize uses the new numbers. The settings
     * dialog gets the new height.
     */
    protected void onVideoSizeChanged(int width, int height) {
        DebugLog.debug("onVideoSizeChanged 2");
        videoWidth = width;
        videoHeight = height;

        applyVideoSize();

        if (trackSelectionDialog != null) {
            trackSelectionDialog.setHeight(videoHeight);
        }

        if (getView() != null && zoomAction != null) {
            // Zoom is offered only when the aspect ratios differ at two decimals. For example,
            // 1920x1080 video in a 1920x1080 view gives "1.78" for both, so zoom is off, while
            // 720x576 gives "1.25", so zoom is on.
            String playerAspectRatio = String.format("%.2f", (float) videoWidth / (float) videoHeight);
            String deviceAspectRatio = String.format("%.2f", (float) getView().getWidth() / (float) getView().getHeight());
            boolean zoomAvailable = !playerAspectRatio.equals(deviceAspectRatio);
            DebugLog.debug("zoomAction enabled %s", zoomAvailable);
            if (zoomAvailable != zoomAction.isEnabled()) {
                zoomAction.setEnabled(zoomAvailable);
                refreshControlRows();
            }
        }
    }

    /**
     * Creates the player listener, loads each fade animator from resources and attaches its update
     * and end listeners, then builds the presenters. onCreateView and rebuildRows need all of
     * these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        int playbackOtherRowsCenterToBottom = getResources().getDimensionPixelSize(R.dimen.lb_playback_other_rows_center_to_bottom);
        int playbackPaddingBottom = getResources().getDimensionPixelSize(R.dimen.lb_playback_controls_padding_bottom);
        // The first auto-hide waits 4000 ms.
        hideDelay = 4000;

        backgroundColor = getResources().getColor(R.color.video_bg_dark);
        fadeTranslateY = getResources().getDimensionPixelSize(R.dimen.lb_playback_major_fade_translate_y);

        // Must exist before onCreateView registers it as the surface callback.
        playerListener = new PlayerEventListener();

        // Fade in the background behind the controls
        backgroundFadeIn = loadFadeAnimator(getActivity(), R.animator.lb_playback_bg_fade_in);
        backgroundFadeIn.addUpdateListener(this::onBackgroundFade);
        backgroundFadeIn.addListener(backgroundFadeInListener);

        // Fade out the background behind the controls
        backgroundFadeOut = loadFadeAnimator(getActivity(), R.animator.lb_playback_bg_fade_out);
        backgroundFadeOut.addUpdateListener(this::onBackgroundFade);
        backgroundFadeOut.addListener(backgroundFadeOutListener);

        // Fade in and slide up the controls row
        controlsFadeIn = loadFadeAnimator(getActivity(), R.animator.lb_playback_controls_fade_in);
        controlsFadeIn.addUpdateListener(this::onSelectedRowFade);
        controlsFadeIn.setInterpolator(fadeInInterpolator);

        // Fade out and slide down the controls row
        controlsFadeOut = loadFadeAnimator(getActivity(), R.animator.lb_playback_controls_fade_out);
        controlsFadeOut.addUpdateListener(this::onSelectedRowFade);
        // When the controls finish fading out and no overlay is up, focus goes back to the
        // controls dock, so the next key lands there.
        controlsFadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!overlayVisible) {
                    playbackControls.focusControlsDock();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        controlsFadeOut.setInterpolator(fadeOutInterpolator);

        // Rows below the controls row
        rowFadeIn = loadFadeAnimator(getActivity(), R.animator.lb_playback_controls_fade_in);
        rowFadeIn.addUpdateListener(this::onChildrenFade);
        rowFadeIn.setInterpolator(fadeInInterpolator);

        // Rows below the controls row
        rowFadeOut = loadFadeAnimator(getActivity(), R.animator.lb_playback_controls_fade_out);
        rowFadeOut.addUpdateListener(this::onChildrenFade);
        // The card row fades out on a plain accelerating curve rather than the custom one.
        rowFadeOut.setInterpolator(new AccelerateInterpolator());

        // Fade in epg fragment
        overlayFadeIn = loadFadeAnimator(getActivity(), R.animator.lb_playback_controls_fade_in);
        overlayFadeIn.addUpdateListener(this::onEpgFade);
        overlayFadeIn.addListener(overlayFadeInListener);

        overlayFadeOut = loadFadeAnimator(getActivity(), R.animator.lb_playback_controls_fade_out);
        overlayFadeOut.addUpdateListener(this::onEpgFade);
        overlayFadeOut.addListener(overlayFadeOutListener);

        initControls();
    }

    /**
     * The transport presenter shows the controls row with the description presenter. Its seek and
     * height callbacks feed the seek hooks and row alignment. The presenter selector maps the
     * controls row and the card row to their presenters.
     */
    private void initControls() {
        descriptionPresenter = new ChannelDescriptionPresenter();
        playbackControls = new PlaybackTransportPresenter();
        playbackControls.setDescriptionPresenter(descriptionPresenter);
        playbackControls.setOnActionClickedListener(this::onControlsAction);
        playbackControls.setListener(new PlaybackTransportPresenter.PlaybackTransportListener() {
            @Override
            public void onRewind() {
                onSeekRequested(false);
            }

            @Override
            public void onFastForward() {
                onSeekRequested(true);
            }

            @Override
            public void onSeekEnd() {
                onSeekStopped();
            }

            @Override
            public void onHeightChanged(int selectorHeight) {
                adjustRowAlignment(selectorHeight);
            }
        });

        presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(ListRow.class, new ChannelGridPresenter(3));
        presenterSelector.addClassPresenter(PlaybackControlsRow.class, playbackControls);
    }

    /**
     * Sends each action type to its handler. Actions of any other type are ignored.
     */
    private void onControlsAction(Action action) {
        if (action instanceof FavoriteAction) {
            toggleFavorite(currentChannel);
        } else if (action instanceof EpgAction) {
            if (epgFragment != null) {
                epgFragment.setChannelAndProgram(currentChannel, currentProgram);
                showChannelPicker(true);
                logFullEpgOpened(currentChannel);
            }
        } else if (action instanceof LabelAction) {
            // The error's click listener is called with a null view.
            if (errorInfo != null && errorInfo.getClickListener() != null) {
                errorInfo.getClickListener().onClick(null);
            }
        } else if (action instanceof PlayPauseAction) {
            onPlayPausePressed();
        } else if (action instanceof PreviousProgramAction) {
            // setProgram hides the controls and stops when there is no previous archive program.
            setProgram(ProgramRepository.getPreviousArchiveProgram(currentProgram, currentChannel));
        } else if (action instanceof NextProgramAction) {
            playNextProgram();
        } else if (action instanceof LiveAction) {
            confirmGoLive(true);
        } else if (action instanceof QualityAction) {
            // The quality action's enabled state follows highQuality, so the toast reports high or
            // low quality from it.
            QualityAction qualityAction = (QualityAction) action;
            if (qualityAction.isEnabled()) {
                Toast.makeText(requireActivity(), R.string.high_connection_quality, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireActivity(), R.string.low_connection_quality, Toast.LENGTH_SHORT).show();
            }
        } else if (action instanceof SettingsAction) {
            openVideoSettings();
        } else if (action instanceof ZoomAction) {
            cycleVideoScale();
        }
    }

    /**
     * Outside AIR this returns to live, asking first when confirmDialog is set; the positive
     * button takes focus for the remote. Already on air, it only shows a toast.
     */
    private void confirmGoLive(boolean confirmDialog) {
        if (playbackType != PlaybackType.AIR) {
            if (confirmDialog) {
                new MaterialDialog.Builder(requireActivity())
                    .content(R.string.want_to_onair)
                    .positiveText(R.string.button_yes)
                    .negativeText(R.string.button_no)
                    .onPositive(this::onGoLiveConfirmed)
                    .show()
                    .getActionButton(DialogAction.POSITIVE)
                    .requestFocus();
            } else {
                playCurrentChannel();
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.you_are_on_air), Toast.LENGTH_SHORT).show();
        }
    }

    private void onGoLiveConfirmed(MaterialDialog dialog, DialogAction dialogAction) {
        playCurrentChannel();
    }

    private void showChannelPicker(boolean isFullEpg) {
        if (!isFullEpg) {
            // The channel's own guide (the overlay) fades in over the faded controls, which stay
            // counted as shown: the overlay's Back fades them back in.
            showControls(false);
            cancelControlsHide();
            fadeOutControlsAndRows(true);
            epgFragment.setChannelAndProgram(currentChannel, currentProgram);
            crossFadeAnimators(overlayFadeOut, overlayFadeIn, true);
            overlayVisible = true;
            return;
        }
        // The full guide is a dialog. Picking a channel in another category first swaps the
        // channel list and category, then plays the pick and hides the controls.
        hideControls(true);
        cancelControlsHide();
        EpgDialog dialog = new EpgDialog(requireContext());
        dialog.setData(channelCategory, currentChannel, currentProgram);
        dialog.setListener(new EpgDialog.EpgListener() {
            @Override
            public void onChannelPicked(ChannelCategory category, Channel channel) {
                if (category != channelCategory) {
                    setCategory(category);
                    setChannels(ChannelRepository.getCategoryChannels(category, requireContext()));
                }
                selectChannelAndProgram(channel, null);
                updateSelectedProgram();
                hideControls(true);
            }

            @Override
            public void onProgramPicked(ChannelCategory category, Channel channel, Program program) {
                if (category != channelCategory) {
                    setCategory(category);
                    setChannels(ChannelRepository.getCategoryChannels(category, requireContext()));
                }
                selectChannelAndProgram(channel, program);
                updateSelectedProgram();
                hideControls(true);
            }
        });
        dialog.show();
    }

    private void focusControlsDock() {
        if (playbackControls != null) {
            playbackControls.focusControlsDock();
        }
    }

    /**
     * Called after the overlay's Back has faded it out.
     */
    protected void onOverlayHidden() {

    }

    /**
     * Called after Back has hidden the controls.
     */
    protected void onControlsHidden() {

    }

    /**
     * Receives each bandwidth estimate forwarded by PlayerEventListener.
     */
    protected void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {

    }

    protected void onDeleteKeyPressed() {

    }

    /**
     * Receives the pressed digit times ten: key 3 gives 30, and key 0 gives 0.
     */
    protected void onDigitPressed(int number) {

    }

    /**
     * Called when the player reaches the ready state, just before the saved zoom is restored.
     */
    protected void onPlaybackStarted() {

    }

    protected void onPlayerError() {

    }

    protected void onFirstFrameRendered() {

    }

    /**
     * Called with true for fast-forward and false for rewind, from the transport listener or a
     * centre press on those actions.
     */
    protected void onSeekRequested(boolean forward) {

    }

    /**
     * Called when a seek ends, from the transport listener or the centre key's release.
     */
    protected void onSeekStopped() {

    }

    /**
     * Receives the new surface when the SurfaceView creates it.
     */
    protected void onSurfaceReady(Surface surface) {

    }

    protected void onPlayPausePressed() {

    }

    /**
     * Selects the card row, then moves one card back, wrapping to the last channel. For example,
     * from 0 in a list of 50 it goes to 49, without smooth scrolling. With gotoChannel the channel
     * is switched before the selection moves.
     */
    private void selectPreviousChannel(boolean smooth, boolean gotoChannel) {
        if (controlsFragment == null || rowsGrid == null) {
            return;
        }
        // focus the channels row
        controlsFragment.setSelectedPosition(1, controlsVisible);
        int newIndex = rowsGrid.getSelectedPosition() - 1;
        if (newIndex < 0) {
            newIndex = channels.size() - 1;
            smooth = false;
        }
        if (gotoChannel) {
            changeChannel(channels.get(newIndex), false);
        }
        if (smooth) {
            rowsGrid.setSelectedPositionSmooth(newIndex);
        } else {
            rowsGrid.setSelectedPosition(newIndex);
        }
    }

    /**
     * Forward counterpart: one past the last card wraps to 0 with a plain jump. gotoChannel
     * switches playback first.
     */
    private void selectNextChannel(boolean smooth, boolean gotoChannel) {
        if (controlsFragment == null || rowsGrid == null) {
            return;
        }
        // focus the channels row
        controlsFragment.setSelectedPosition(1, controlsVisible);
        int newIndex = rowsGrid.getSelectedPosition() + 1;
        if (newIndex == channels.size()) {
            smooth = false;
            newIndex = 0;
        }
        if (gotoChannel) {
            changeChannel(channels.get(newIndex), false);
        }
        if (smooth) {
            rowsGrid.setSelectedPositionSmooth(newIndex);
        } else {
            rowsGrid.setSelectedPosition(newIndex);
        }
    }

    /**
     * Redraws adapter position 0, the controls row, after its actions were replaced.
     */
    private void refreshControlsRowForError() {
        int firstRow = 0;
        rowsAdapter.notifyArrayItemRangeChanged(firstRow, 1);
    }

    private void refreshControlsRowAfterError() {
        int firstRow = 0;
        rowsAdapter.notifyArrayItemRangeChanged(firstRow, 1);
    }

    /**
     * Presents the card row and stores its horizontal grid in rowsGrid, which channel navigation
     * and key handling use.
     */
    class ChannelGridPresenter extends ListRowPresenter {
        public ChannelGridPresenter(int zoomFactor) {
            super(zoomFactor);
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup viewGroup) {
            ListRowPresenter.ViewHolder result = (ListRowPresenter.ViewHolder) super.createRowViewHolder(viewGroup);
            rowsGrid = result.getGridView();
            if (rowsGrid != null) {
                // The grid starts transparent; revealRows makes it opaque and fades it in.
                rowsGrid.setAlpha(0f);
                rowsGrid.setFocusable(true);
                rowsGrid.setFocusableInTouchMode(true);
                if (channels != null && currentChannel != null) {
                    rowsGrid.requestFocus();
                    // When the row is created after channels are known, the current channel's card
                    // is focused and selected.
                    rowsGrid.setSelectedPosition(channels.indexOf(currentChannel));
                }
            }
            return result;
        }
    }

    private void fadeOutControlsAndRows(boolean animated) {
        crossFadeAnimators(controlsFadeIn, controlsFadeOut, animated);
        crossFadeAnimators(rowFadeIn, rowFadeOut, animated);
    }

    private void fadeInControlsAndRows(boolean animated) {
        crossFadeAnimators(controlsFadeOut, controlsFadeIn, animated);
        crossFadeAnimators(rowFadeOut, rowFadeIn, animated);
    }

    private void fadeOutOverlay(boolean animated) {
        crossFadeAnimators(overlayFadeIn, overlayFadeOut, animated);
        overlayVisible = false;
    }

    /**
     * Finishes whichever animator is running, checking incoming first; at most one of the pair is
     * ended.
     */
    static void endRunningAnimator(ValueAnimator incoming, ValueAnimator outgoing) {
        if (incoming.isStarted()) {
            incoming.end();
        } else if (outgoing.isStarted()) {
            outgoing.end();
        }
    }

    /**
     * Reverses the first animator if it is running, otherwise starts the second one.
     */
    static void crossFadeAnimators(ValueAnimator reversing, ValueAnimator starting, boolean animated) {
        if (reversing.isStarted()) {
            reversing.reverse();
            if (!animated) {
                reversing.end();
            }
        } else {
            // Without animation, the animator is started and ended at once, so update and end
            // listeners still run with their final values.
            starting.start();
            if (!animated) {
                starting.end();
            }
        }
    }

    /**
     * Notifies every item in both action adapters, so changed icons and enabled states redraw.
     */
    private void refreshControlRows() {
        if (controlsRow == null) {
            return;
        }
        ArrayObjectAdapter primaryActions = (ArrayObjectAdapter) controlsRow.getPrimaryActionsAdapter();
        if (primaryActions != null) {
            primaryActions.notifyArrayItemRangeChanged(0, primaryActions.size());
        }

        ArrayObjectAdapter secondaryActions = (ArrayObjectAdapter) controlsRow.getSecondaryActionsAdapter();
        if (secondaryActions != null) {
            secondaryActions.notifyArrayItemRangeChanged(0, secondaryActions.size());
        }
    }

    private void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        // Channel focus is tracked only once channels are loaded. Any item that is not an Action
        // clears selectedItem.
        if (channelsLoaded && item instanceof Channel) {
            focusedChannel = (Channel) item;
            updateSelectedProgram();
        }
        if (item instanceof Action) {
            selectedItem = (Action) item;
        } else {
            selectedItem = null;
        }
    }

    /**
     * The animator resource's root element must inflate to a ValueAnimator for the cast to
     * succeed.
     */
    private static ValueAnimator loadFadeAnimator(Context context, int resourceId) {
        ValueAnimator animator = (ValueAnimator) AnimatorInflater.loadAnimator(context, resourceId);
        animator.setDuration(animator.getDuration());
        return animator;
    }

    /**
     * The background animator yields integers, used directly as the background alpha. The same
     * value divided by 100 becomes the info container's alpha, so 50 gives 0.5.
     */
    private void onBackgroundFade(ValueAnimator animator) {
        setBackgroundAlpha((Integer) animator.getAnimatedValue());
        if (mClock != null) {
            infoContainer.setAlpha((Integer) animator.getAnimatedValue() / 100f);
        }
    }

    /**
     * Makes the card row opaque, then fades it in with animation.
     */
    private void revealRows() {
        if (rowsGrid != null) {
            rowsGrid.setAlpha(1);
            crossFadeAnimators(rowFadeOut, rowFadeIn, true);
        }
    }

    private void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
        if (mBackgroundView != null) {
            mBackgroundView.getBackground().setAlpha(alpha);
        }
    }

    private void cancelControlsHide() {
        if (handler != null) {
            handler.removeMessages(HIDE_CONTROLS_MESSAGE);
        }
    }

    /**
     * Not armed in error mode, so an error keeps the controls on screen. Any earlier pending hide
     * is replaced.
     */
    private void scheduleControlsHide() {
        if (handler != null && errorInfo == null) {
            handler.removeMessages(HIDE_CONTROLS_MESSAGE);
            handler.sendEmptyMessageDelayed(HIDE_CONTROLS_MESSAGE, hideDelay);
            // The first automatic hide uses the 4000 ms set in onCreate. Every later schedule uses 10000
            // ms for the rest of this fragment's life.
            hideDelay = 10000;
        }
    }

    /**
     * super() binds to the looper of the creating thread. A hide message calls hideControls(true)
     * only if the fragment is still reachable.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ChannelsPlaybackFragment> fragmentRef;

        public WeakHandler(WeakReference<ChannelsPlaybackFragment> fragmentRef) {
            super();
            this.fragmentRef = fragmentRef;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == HIDE_CONTROLS_MESSAGE) {
                if (fragmentRef != null && fragmentRef.get() != null) {
                    fragmentRef.get().hideControls(true);
                }
            }
        }
    }

    /**
     * A flat color is laid down first, then the stored alpha is applied to it, then it is wrapped
     * with the logo layer.
     */
    private void applyBackground() {
        if (mBackgroundView != null) {
            mBackgroundView.setBackground(new ColorDrawable(backgroundColor));
            setBackgroundAlpha(backgroundAlpha);
            applyLogoBackground(mBackgroundView);
        }
    }

    /**
     * Puts the logo at 130/255 alpha in the top-right corner using layer insets. For example, on a
     * 1920x1080 screen at 1 px per dp, the insets are left 1716, top 37, right 57 and bottom 985,
     * leaving a 147x58 logo.
     */
    private void applyLogoBackground(View bg) {
        if (bg != null) {
            Drawable logoDrawable = getActivity().getDrawable(R.drawable.ic_logo_tv_title_white_trans);
            if (logoDrawable != null) {
                logoDrawable.setAlpha(130);
                Drawable[] backgroundLayers = {bg.getBackground(), logoDrawable};
                LayerDrawable layerDrawable = new LayerDrawable(backgroundLayers);
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int scrHeight = metrics.heightPixels;
                int scrWidth = metrics.widthPixels;
                int logoWidth = AppUtils.dpToPx(getActivity(), 147);
                int logoHeight = AppUtils.dpToPx(getActivity(), 58);
                int logoMarginRight = AppUtils.dpToPx(getActivity(), 57);
                int logoMarginTop = AppUtils.dpToPx(getActivity(), 37);
                layerDrawable.setLayerInset(1, scrWidth - logoWidth - logoMarginRight, logoMarginTop, logoMarginRight, scrHeight - logoHeight - logoMarginTop);
                bg.setBackground(layerDrawable);
            }
        }
    }

    /**
     * Uses the device's 12- or 24-hour setting.
     */
    private void updateClock() {
        if (getActivity() == null || mClock == null) return;

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mClock.setText(timeFormat.format(new Date()));
    }

    private void updateDescription() {
        if (descriptionPresenter != null) {
            descriptionPresenter.refresh();
        }
    }

    /**
     * Only live playback tracks the on-air program. When none is cached, a full request is
     * scheduled 2 s later instead.
     */
    private void updateCurrentProgram() {
        DebugLog.debug("updatePrograms");
        if (currentChannel == null) return;

        if (isPlayingLive()) {
            Program program = ProgramRepository.getOnAirProgram(currentChannel);
            if (program != null) {
                setCurrentProgram(program);
            } else {
                scheduleFullProgramRequest();
            }
        }
    }

    /**
     * Debounces: each call removes the pending request and posts it again, so bursts of calls
     * produce one request 2 s after the last.
     */
    private void scheduleFullProgramRequest() {
        if (currentChannel == null) {
            return;
        }
        if (programRequestHandler == null) {
            programRequestHandler = new Handler();
        }
        programRequestHandler.removeCallbacks(fullProgramRequest);
        programRequestHandler.postDelayed(fullProgramRequest, 2000);
    }

    /**
     * Looks in the lite program cache first. A miss refreshes that cache and falls back to
     * ProgramRepository. Channels without an EPG clear both fields. The description then redraws.
     */
    private void updateSelectedProgram() {
        DebugLog.debug("updateSelectedChannelProgram");
        if (focusedChannel != null && focusedChannel.hasEpg()) {
            focusedProgram = LiteProgramCache.findCurrentProgram(focusedChannel);
            if (focusedProgram == null) {
                LiteProgramCache.refreshLitePrograms(requireContext());
                focusedProgram = ProgramRepository.getOnAirProgram(focusedChannel);
            }
            focusedNextProgram = LiteProgramCache.findUpcomingProgram(focusedChannel);
            if (focusedNextProgram == null) {
                focusedNextProgram = ProgramRepository.getNextProgram(focusedChannel);
            }
        } else {
            focusedProgram = null;
            focusedNextProgram = null;
        }

        updateDescription();
    }

    private void restoreZoom(Channel channel) {
        videoScale = loadZoomPreference(channel);
        applyVideoSize();
    }

    /**
     * Opens only with a track selector, a dialog and an enabled settings action. onTracksChanged
     * enables that action only when there are several qualities.
     */
    private void openVideoSettings() {
        DebugLog.debug("openVideoSettings");
        if (trackSelector == null || !settingsAction.isEnabled() || trackSelectionDialog == null) {
            return;
        }

        hideControls(true);
        trackSelectionDialog.show();
    }

    /**
     * FIT letterboxes, FILL crops and STRETCH fills the view. For example, 720x576 video in a
     * 1920x1080 view gives 1920*576 = 1105920 > 720*1080 = 777600. FIT is then 1350x1080, FILL is
     * 1920x1536 and STRETCH is 1920x1080.
     */
    private void applyVideoSize() {
        if (videoWidth + videoHeight == 0) return;

        int deviceWidth = getView().getWidth();
        int deviceHeight = getView().getHeight();

        ViewGroup.LayoutParams layoutParams = mVideoSurfaceView.getLayoutParams();
        if (videoScale == VideoScale.FIT) {
            if (deviceWidth * videoHeight > videoWidth * deviceHeight) {
                layoutParams.height = deviceHeight;
                layoutParams.width = deviceHeight * videoWidth / videoHeight;
            } else {
                layoutParams.width = deviceWidth;
                layoutParams.height = deviceWidth * videoHeight / videoWidth;
            }
        } else if (videoScale == VideoScale.FILL) {
            if (deviceWidth * videoHeight > videoWidth * deviceHeight) {
                layoutParams.width = deviceWidth;
                layoutParams.height = deviceWidth * videoHeight / videoWidth;
            } else {
                layoutParams.height = deviceHeight;
                layoutParams.width = deviceHeight * videoWidth / videoHeight;
            }
        } else {
            layoutParams.width = deviceWidth;
            layoutParams.height = deviceHeight;
        }
        mVideoSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * For another channel, the channel is switched first and the program plays 1 s later on the
     * main looper. On the same channel the program plays at once. Without a program, only the
     * channel is switched.
     */
    private void selectChannelAndProgram(Channel channel, Program program) {
        if (program == null) {
            selectChannel(channel);
        } else {
            if (channel != currentChannel) {
                selectChannel(channel);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    playProgramAfterChannelChange(program);
                }, 1000);
            } else {
                setProgram(program);
            }
        }
    }

    private void playProgramAfterChannelChange(Program program) {
        setProgram(program);
    }

    /**
     * When there is no next archive program or it has not yet finished, playback returns to live
     * with a toast. Otherwise the next program plays.
     */
    private void playNextProgram() {
        Program nextProgram = ProgramRepository.getNextArchiveProgram(currentProgram, currentChannel);
        if (nextProgram == null || nextProgram.getStop().after(new Date())) {
            confirmGoLive(false);
            Toast.makeText(getContext(), getString(R.string.you_are_on_air), Toast.LENGTH_SHORT).show();
        } else {
            setProgram(nextProgram);
        }
    }

    /**
     * Stores the scale's ordinal in a private preferences file under the channel's own key.
     */
    private void saveZoomPreference(Channel channel, VideoScale videoScale) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
            getString(R.string.zoom_preference_file_key), Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(channel.getZoomPreferencesKey(), videoScale.ordinal());
            editor.apply();
        }
    }

    private VideoScale loadZoomPreference(Channel channel) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
            getString(R.string.zoom_preference_file_key), Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // An absent key defaults to FIT. The stored int indexes values() directly.
            int value = sharedPref.getInt(channel.getZoomPreferencesKey(), VideoScale.FIT.ordinal());
            return VideoScale.values()[value];
        }
        return VideoScale.FIT;
    }

    /**
     * The overlay animators yield floats, used as the EPG view's alpha.
     */
    private void onEpgFade(ValueAnimator animator) {
        if (epgFragment == null) {
            return;
        }
        View root = epgFragment.getView();
        if (root != null) {
            root.setAlpha((Float) animator.getAnimatedValue());
        }
    }

    /**
     * Fades and slides only the controls row, adapter position 0. Nothing happens before its view
     * holder exists.
     */
    private void onSelectedRowFade(ValueAnimator animator) {
        if (getVerticalGrid() == null) {
            return;
        }
        RecyclerView.ViewHolder vh = getVerticalGrid().findViewHolderForAdapterPosition(0);
        if (vh == null) {
            return;
        }
        View view = vh.itemView;
        if (view != null) {
            float alpha = (Float) animator.getAnimatedValue();
            view.setAlpha(alpha);
            view.setTranslationY(fadeTranslateY * (1 - alpha));
        }
    }

    /**
     * Applies the same alpha and slide to every laid-out row after the controls row.
     */
    private void onChildrenFade(ValueAnimator animator) {
        if (getVerticalGrid() == null) {
            return;
        }
        float alpha = (Float) animator.getAnimatedValue();
        int childCount = getVerticalGrid().getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getVerticalGrid().getChildAt(i);
            // every row except the controls row
            if (getVerticalGrid().getChildAdapterPosition(child) > 0) {
                child.setAlpha(alpha);
                child.setTranslationY(fadeTranslateY * (1 - alpha));
            }
        }
    }

    /**
     * Ignores null and the same object. A change redraws the actions for the new program.
     */
    private void setCurrentProgram(Program program) {
        if (currentProgram != program && program != null) {
            currentProgram = program;
            updateControls();
        }
    }

    private void logFavoriteAdded(Channel channel) {
        if (channel != null && channel.getName() != null && analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(channel.getId()));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.getName());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tvchannel");
            analytics.logEvent("fav_added", bundle);
        }
    }

    private void logFavoriteRemoved(Channel channel) {
        if (channel != null && channel.getName() != null && analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(channel.getId()));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.getName());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tvchannel");
            analytics.logEvent("fav_removed", bundle);
        }
    }

    /**
     * Handles key and touch events intercepted by the controls grid.
     */
    private boolean handleInputEvent(InputEvent inputEvent) {
        if (overlayVisible) return false;

        boolean controlsHidden = !controlsVisible;
        int keyCode;
        int keyAction;

        if (inputEvent instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) inputEvent;
            keyCode = keyEvent.getKeyCode();
            keyAction = keyEvent.getAction();
        } else {
            keyAction = 0;
            keyCode = 0;
        }

        DebugLog.debug("onInterceptInputEvent0, %s", keyCode);

        boolean consumeEvent = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // With the controls hidden or an error shown, Back is passed on. Otherwise both
                // the press and the release are consumed, and the controls hide on release.
                if (controlsHidden || errorInfo != null) {
                    return false;
                }
                if (((KeyEvent) inputEvent).getAction() == KeyEvent.ACTION_UP) {
                    DebugLog.debug("hideControlsOverlay 2");
                    hideControls(true);
                    onControlsHidden();
                }
                return true;
            // The guide key opens the channel's EPG overlay. It is consumed even when no overlay
            // exists.
            case KeyEvent.KEYCODE_GUIDE:
                if (keyAction == KeyEvent.ACTION_DOWN && epgFragment != null) {
                    showChannelPicker(false);
                }
                return true;
            case KeyEvent.KEYCODE_TV_ZOOM_MODE:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    cycleVideoScale();
                }
                return true;
            case KeyEvent.KEYCODE_DEL:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    onDeleteKeyPressed();
                    if (!controlsHidden) {
                        resetControlsTimer();
                    }
                }
                return true;
            // Switches channel on the press. Scrolling is smooth only while controls are visible.
            // The event is not consumed, so the grid still receives it.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    selectNextChannel(controlsVisible, true);
                    if (!controlsHidden) {
                        resetControlsTimer();
                    }
                }
                return false;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    selectPreviousChannel(controlsVisible, true);
                    if (!controlsHidden) {
                        resetControlsTimer();
                    }
                }
                return false;
            // Digit keys are passed on unconsumed.
            case KeyEvent.KEYCODE_0:
                onDigitPressed(0);
                return false;
            case KeyEvent.KEYCODE_1:
                onDigitPressed(10);
                return false;
            case KeyEvent.KEYCODE_2:
                onDigitPressed(20);
                return false;
            case KeyEvent.KEYCODE_3:
                onDigitPressed(30);
                return false;
            case KeyEvent.KEYCODE_4:
                onDigitPressed(40);
                return false;
            case KeyEvent.KEYCODE_5:
                onDigitPressed(50);
                return false;
            case KeyEvent.KEYCODE_6:
                onDigitPressed(60);
                return false;
            case KeyEvent.KEYCODE_7:
                onDigitPressed(70);
                return false;
            case KeyEvent.KEYCODE_8:
                onDigitPressed(80);
                return false;
            case KeyEvent.KEYCODE_9:
                onDigitPressed(90);
                return false;
            // Up and down are consumed only when the controls were hidden, so the first press only
            // reveals them.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    resetControlsTimer();
                }
                return controlsHidden;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    // With the controls hidden, left acts as previous channel through a synthetic
                    // key event.
                    if (controlsHidden) {
                        handleInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                        return true;
                    }
                    int selectedChannelIndex = rowsGrid.getSelectedPosition();
                    int selectedRowIndex = controlsFragment.getSelectedPosition();
                    // At the first card of the card row, left wraps the selection to the last card
                    // without switching channel.
                    if (selectedChannelIndex == 0 && selectedRowIndex == 1) {
                        selectPreviousChannel(false, false);
                        consumeEvent = true;
                    }
                    resetControlsTimer();
                }
                return consumeEvent;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    if (controlsHidden) {
                        handleInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                        return true;
                    }
                    int selectedChannelIndex = rowsGrid.getSelectedPosition();
                    int selectedRowIndex = controlsFragment.getSelectedPosition();
                    // At the last card of the card row, right wraps the selection to the first
                    // card.
                    if (selectedChannelIndex == rowsGrid.getAdapter().getItemCount() - 1 && selectedRowIndex == 1) {
                        selectNextChannel(false, false);
                        consumeEvent = true;
                    }
                    resetControlsTimer();
                }
                return consumeEvent;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    // With the controls hidden, a press only reveals them.
                    if (controlsHidden) {
                        resetControlsTimer();
                        return true;
                    }
                    int selectedRowIndex = controlsFragment.getSelectedPosition();
                    // On the card row, a press plays the focused channel, or returns to live when
                    // the focused card is the current channel outside live. The current channel
                    // already on air falls through.
                    if (selectedRowIndex == 1 && (focusedChannel != currentChannel || playbackType != PlaybackType.AIR)) {
                        hideControls(true);
                        if (!isPlayingLive() && focusedChannel == currentChannel) {
                            playCurrentChannel();
                            return true;
                        }
                        selectChannel(focusedChannel);
                        return true;
                    }
                    // On the controls row, a press starts seeking if rewind or fast-forward is
                    // highlighted.
                    if (selectedRowIndex == 0) {
                        toggleSelectedAction(true);
                        resetControlsTimer();
                    }
                    return false;
                }
                // Any non-press action, such as the key release, stops a seek started by the
                // press.
                toggleSelectedAction(false);
                return false;
            default:
                return false;
        }
    }

    private void logFullEpgOpened(Channel channel) {
        if (channel == null) return;
        if (analytics == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(channel.getId()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tvchannel");
        analytics.logEvent("full_epg_open", bundle);
    }

    /**
     * Sets result code 1 on the activity, with the current channel id under the
     * "VideoPlaybackActivity" extra.
     */
    private void setResultChannel() {
        if (currentChannel == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("VideoPlaybackActivity", currentChannel.getId());
        getActivity().setResult(1, intent);
    }

    /**
     * The message fills the description. The label, when present, becomes the only action, and
     * clicking it calls the listener.
     */
    protected class ErrorInfo {
        private final String message;
        private final String actionLabel;
        private final View.OnClickListener clickListener;

        public ErrorInfo(String message) {
            this(message, null, null);
        }

        public ErrorInfo(String message, String actionLabel, View.OnClickListener clickListener) {
            this.message = message;
            this.actionLabel = actionLabel;
            this.clickListener = clickListener;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public String getActionLabel() {
            return actionLabel;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Bridges player analytics events and surface callbacks to the fragment's hooks and views.
     * Each override calls the interface default first.
     */
    private final class PlayerEventListener implements AnalyticsListener, SurfaceHolder.Callback {

        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int playbackState) {
            AnalyticsListener.super.onPlaybackStateChanged(eventTime, playbackState);
            // player is ready
            if (playbackState == Player.STATE_READY) {
                ChannelsPlaybackFragment.this.onPlaybackStarted();
                restoreZoom(currentChannel);
            }
        }

        @Override
        public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
            AnalyticsListener.super.onRenderedFirstFrame(eventTime, output, renderTimeMs);
            onFirstFrameRendered();
        }

        @Override
        public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
            AnalyticsListener.super.onTracksChanged(eventTime, tracks);

            // Without a settings dialog, track changes are ignored. Otherwise the settings action
            // is enabled only when the dialog reports several qualities.
            if (trackSelectionDialog == null) return;

            trackSelectionDialog.onTracksChanged(tracks);

            boolean hasTracks = trackSelectionDialog.hasMultipleQualities();
            DebugLog.debug("onTracksChanged hasTracks %s", hasTracks);

            settingsAction.setEnabled(hasTracks);
            refreshControlRows();
        }

        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
            AnalyticsListener.super.onPlayerError(eventTime, error);

            DebugLog.error(error, "playercall onPlayerError");

            ChannelsPlaybackFragment.this.onPlayerError();
        }

        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            AnalyticsListener.super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            ChannelsPlaybackFragment.this.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            onSurfaceReady(holder.getSurface());
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
            AnalyticsListener.super.onVideoSizeChanged(eventTime, videoSize);
            ChannelsPlaybackFragment.this.onVideoSizeChanged(videoSize.width, videoSize.height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Skipped until channels are loaded. It shows the icon exactly when isRadioChannel is true.
     */
    void updateRadioIcon() {
        if (!channelsLoaded) return;
        if (isRadioChannel()) {
            imageRadio.setVisibility(View.VISIBLE);
        } else {
            imageRadio.setVisibility(View.GONE);
        }
    }
}
