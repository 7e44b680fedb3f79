/*
 * Plays TV channels live, in timeshift and from the archive with an ExoPlayer HLS player, first
 * asking a CasRequest for each playback URL. onCreate reads the launch intent's channel, category
 * and optional program, and the lifecycle callbacks build or release the player depending on the
 * SDK level. Channel changes go through adult gating and an optional 10-second delay before
 * playChannel, playTimeshift or playProgram requests a URL and hands it to startHlsPlayback.
 * Errors go either to a counted retry loop or to an ErrorInfo shown to the user. Several
 * main-thread Handlers drive position tracking, held-key seeking, connectivity checks and delayed
 * dialogs, all sharing playbackType, playbackPosition and playingChannel.
 */
package ua.lormelor.androidtv.playback;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.ui.dialogs.AlertDialogBuilder;
import app.ui.dialogs.BadConnectionDialog;
import app.ui.dialogs.PinCodeDialog;
import app.ui.dialogs.VideoSettingsDialog;

import app.channels.ProgramRepository;
import app.channels.SessionManager;
import app.channels.ChannelRepository;

import api.ApiAuth;
import cas.CasRequest;
import app.connection.ConnectionQualityManager;
import logging.DebugLog;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PlansActivity;
import ua.lormelor.androidtv.settings.LogInActivity;
import ua.lormelor.androidtv.settings.ParentActivity;
import ua.lormelor.common.models.CasError;
import ua.lormelor.common.models.CasResponse;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.Program;
import ua.lormelor.common.models.Stream;

public class ChannelPlayerFragment extends ChannelsPlaybackFragment {

    /**
     * Channel whose stream playChannel last started. It is compared by reference with the current
     * selection to skip redundant switches and delays.
     */
    protected Channel playingChannel;
    /**
     * Holds the previous playingChannel whenever playChannel moves to a different channel.
     * restorePreviousChannel selects it again.
     */
    protected Channel previousChannel;
    private SimpleExoPlayer player;
    private CasRequest casRequest;
    private ChannelCategory category;
    private FirebaseAnalytics analytics;

    /**
     * Retries since the last successful start or full restart. handlePlayerError reads it, and
     * retryPlayback increments it after each attempt.
     */
    private int retryCount = 0;
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    private Runnable retryRunnable = () -> retryPlayback();

    /**
     * Adult channels are never persisted. A null category is stored as id 0 so the stored pair is
     * always written together.
     */
    private void saveLastChannel(Channel channel, ChannelCategory category) {
        if(channel.isAdult()){
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ua.lormelor.androidtv.last_channel_id", channel.getId());
        if (category != null) {
            editor.putLong("ua.lormelor.androidtv.last_channel_category_id", category.getId());
        } else {
            editor.putLong("ua.lormelor.androidtv.last_channel_category_id", 0);
        }
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() == null){
            return;
        }
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // A missing extra gives 0, which getChannelById is expected to resolve to no channel.
        int channelId = getActivity().getIntent().getIntExtra("VideoPlaybackActivity", 0);
        int programId = getActivity().getIntent().getIntExtra("VideoPlaybackActivityProgram", 0);
        long categoryId = getActivity().getIntent().getLongExtra("VideoPlaybackActivityCategory", ChannelRepository.getAllChannelsCategoryId());

        category = ChannelRepository.getCategoryById(categoryId);
        // An unknown category id falls back to the all-channels category object.
        if (category == null) {
            category = ChannelRepository.getAllChannelsCategory(getActivity());
        }

        Channel channel = ChannelRepository.getChannelById(channelId);

        if (channel == null) {
            getActivity().finish();
        }

        // The stored PIN decides in changeChannel whether adult channels ask an age question
        // (empty PIN) or show the PIN dialog.
        parentPin = ParentActivity.getStoredPin(requireContext());

        selectChannel(channel);
        setChannels(ChannelRepository.getCategoryChannels(category, getActivity()));
        setCategory(category);

        // A positive program id loads the channel's program list so the matching entry can be
        // selected. The progress indicator is hidden on every path.
        if (programId > 0) {
            ProgramRepository.requestPrograms(getContext(), channel, new ProgramRepository.ProgramsListener() {
                @Override
                public void onProgramsLoaded(ArrayList<Program> programs, Channel channel) {
                    DebugLog.log("onProgram");
                    // The result is ignored if the selection moved to another channel while the
                    // request was running.
                    if (channel == getCurrentChannel()) {
                        for (Program program : programs) {
                            // There is no break, so if several programs share the id, setProgram
                            // runs for each and the last one wins.
                            if (program.getId() == programId) {
                                setProgram(program);
                            }
                        }
                    }
                    hideProgress();
                }

                @Override
                public void onProgramsFailed(Channel channel) {
                    DebugLog.log("onProgramFailed");
                    hideProgress();
                }
            }, true);
        } else {
            hideProgress();
        }
    }

    /**
     * The bar is fed the playbackPosition field rather than the player position, so during a held
     * seek it shows the pending target.
     */
    private void notifyPlaybackProgress() {
        if (player != null) {
            updateProgress(player.getDuration(), playbackPosition, player.getBufferedPosition());
        }
    }

    private void closePlayerOverlays() {
        if (getView() == null) {
            return;
        }
        // An error message on screen takes priority, so the no-connection screen is not shown over
        // it.
        if(errorInfo != null){
            return;
        }

        if (trackSelectionDialog != null && trackSelectionDialog.isShowing()) {
            trackSelectionDialog.dismiss();
        }

        ((VideoPlaybackActivity) requireActivity()).showNoConnectionScreen();
    }

    @Override
    @TargetApi(24)
    public void onPause() {
        super.onPause();
        // On API 23 and below the player lives from onResume to onPause; above that onStart and
        // onStop manage it instead.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void hideProgress() {
        super.hideProgress();
        // Removing the delayed show keeps a pending spinner from appearing after progress was
        // already hidden.
        if(showProgressHandler != null) {
            showProgressHandler.removeCallbacks(showProgressRunnable);
        }
    }

    private void scheduleShowProgress(){
        if(showProgressHandler == null) {
            showProgressHandler = new Handler();
        }
        // The spinner appears only if hideProgress is not called within 3000 ms, so fast starts
        // show no spinner.
        showProgressHandler.postDelayed(showProgressRunnable, 3000);
    }

    private Handler showProgressHandler = new Handler();
    private Runnable showProgressRunnable = () -> showProgress();

    @Override
    public void onResume() {
        super.onResume();
        // player == null also covers newer SDKs when the player was released but onStart did not
        // rebuild it.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    private Handler positionHandler = new Handler();

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    private Handler seekHandler = new Handler();

    @Override
    protected void setProgram(Program program) {
        if(program == null){
            return;
        }

        DebugLog.log("setProgram %s", program.getTitle());
        // Tracking stops so the old program's position loop does not keep overwriting
        // playbackPosition.
        stopTrackingPlaybackPosition();

        super.setProgram(program);
        // Streams only a programme the parent took as the archive one, not one airing now.
        if (getCurrentProgram() != program || program.getStart().before(new Date()) && program.getStop().after(new Date())) return;
        // Running the runnable directly restarts in archive mode at once instead of after the
        // channel-switch delay.
        playbackType = PlaybackType.ARCHIVE;
        playbackDelayRunnable.run();
    }

    /**
     * Position in milliseconds on the player timeline. During a live seek it holds the offset from
     * the program start instead.
     */
    private long playbackPosition = 0L;
    /**
     * Milliseconds moved per seek tick, recomputed by onSeekRequested as the key is held.
     */
    private int seekStep = 1;

    /**
     * When the current held seek began. The seek step grows with the time elapsed since then.
     */
    private long seekStartTime = 0;

    @Override
    public void onStop() {
        super.onStop();
        // A pending switch is dropped; onStart's initializePlayer plays the selected channel.
        cancelChannelSwitch();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Posted with a delay by startPlaybackDelayHandler, and also run directly for immediate
     * restarts.
     */
    private Runnable playbackDelayRunnable = () -> restartPlayback();
    private Handler switchHandler;

    /**
     * The handler is nulled after removing the callback, so startPlaybackDelayHandler always posts
     * on a fresh one.
     */
    protected void cancelChannelSwitch(){
        if(switchHandler != null) {
            switchHandler.removeCallbacks(playbackDelayRunnable);
            switchHandler = null;
        }
    }

    protected void restorePreviousChannel() {
        if (previousChannel != null) {
            selectChannel(previousChannel);
        }
    }

    protected void startPlaybackDelayHandler() {
        DebugLog.log("startPlaybackDelayHandler");
        // Nothing is scheduled when the selection already is the playing channel. Otherwise
        // playback starts 10 000 ms later unless cancelled.
        if(getCurrentChannel() != playingChannel){
            cancelChannelSwitch();
            switchHandler = new Handler();
            switchHandler.postDelayed(playbackDelayRunnable, 10 * 1000);
        }
    }

    @Override
    protected void onControlsHidden(){
        super.onControlsHidden();
        // Hiding the controls drops any pending switch and moves the selection back to the channel
        // that is actually playing.
        cancelChannelSwitch();
        selectChannel(playingChannel);
    }

    @Override
    protected void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrate) {
        // The bitrate arrives in bits per second. 2,500,000 gives 2500 kbps, which is above 2000
        // and sets highQuality.
        long bitrateKbps = bitrate / 1000;
        if(trackSelectionDialog != null){
            trackSelectionDialog.setBitrate(bitrateKbps);
        }
        boolean highQuality = bitrateKbps > 2 * 1000;
        // When the bitrate drops, a bad-connection dialog is shown after a delay
        if(highQuality != this.highQuality && !highQuality){
            // When playback has also stalled, a connectivity check is scheduled alongside the
            // dialog.
            if(!player.isPlaying()){
                scheduleConnectivityCheck();
            }
            // Earlier pending dialogs are removed, so only one 5-second countdown runs at a time.
            badConnectionHandler.removeCallbacksAndMessages(null);
            badConnectionHandler.postDelayed(() -> showBadConnectionDialog(bitrateKbps), 5 * 1000);
        }
        // Recovering to high quality within the 5 seconds cancels the pending dialog.
        if(highQuality){
            badConnectionHandler.removeCallbacksAndMessages(null);
        }
        setHighQuality(highQuality);
    }

    @Override
    protected void onPlayPausePressed() {
        super.onPlayPausePressed();
        // After the play/pause action, the previously played channel is selected again if one is
        // recorded.
        restorePreviousChannel();
    }

    @Override
    protected void onDigitPressed(int number){
        // Digit jumps apply only to timeshift and archive playback.
        if(isPlayingLive()){
            return;
        }
        super.onDigitPressed(number);
        long duration = player.getDuration();
        // Dividing before multiplying makes each digit jump to that tenth-of-a-percent multiple.
        // Digit 5 with player.getDuration() at 3,600,000 gives 1,800,000.
        long time = (duration/100)*number;
        player.seekTo(time);
        notifyPlaybackProgress();
    }

    @Override
    protected void onPlaybackStarted() {
        DebugLog.log("onPlaybackStarted");
        // A successful start clears pending retries and resets the counter, so later errors get
        // the fast retries again.
        cancelPendingRetry();
        retryCount = 0;
        hideShutter();
        hideProgress();
        resumePlayerFocus();
        setErrorInfo(null);
        startTrackingPlaybackPosition();
        cancelConnectivityCheck();
        updateRadioIcon();
    }

    @Override
    protected void onPlayerError(){
        DebugLog.log("onPlayerError");
        handlePlayerError();
        stopTrackingPlaybackPosition();
        scheduleConnectivityCheck();
    }

    private void startTrackingPlaybackPosition(){
        DebugLog.log("startTrackingPlaybackPosition");
        // No tracking while seeking, or the one-second tick would overwrite the position the user
        // is choosing.
        if(seeking){
            return;
        }
        if(positionHandler == null){
            positionHandler = new Handler();
        }
        // Earlier loops are removed first, so only one one-second loop runs.
        positionHandler.removeCallbacksAndMessages(null);
        positionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playbackPosition = player.getCurrentPosition();
                notifyPlaybackProgress();
                // The runnable reposts itself until stopTrackingPlaybackPosition removes it.
                positionHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void stopTrackingPlaybackPosition(){
        DebugLog.log("stopTrackingPlaybackPosition");

        if(positionHandler != null) {
            positionHandler.removeCallbacksAndMessages(null);
        }
        // Any running seek animation is stopped along with the position updates.
        seekAnimator.cancel();
    }

    private void cancelConnectivityCheck(){
        if(connectivityCheckHandler != null) {
            connectivityCheckHandler.removeCallbacksAndMessages(null);
        }
    }

    private void cancelPendingRetry(){
        if(retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    private Handler connectivityCheckHandler = new Handler(Looper.getMainLooper());

    private void listenForConnectivity(){
        ConnectionQualityManager.checkConnection(connected -> onConnectivityChanged(connected));
    }

    /**
     * Debounced: each call replaces the previous pending check, and the connection is tested 5000
     * ms later unless a CAS success or playback start cancels it.
     */
    private void scheduleConnectivityCheck(){
        if(connectivityCheckHandler == null){
            connectivityCheckHandler = new Handler(Looper.getMainLooper());
        }
        connectivityCheckHandler.removeCallbacksAndMessages(null);
        connectivityCheckHandler.postDelayed(() -> listenForConnectivity(), 5000);
    }

    private Handler badConnectionHandler = new Handler(Looper.getMainLooper());

    private boolean timeshiftSeekPending = false;

    @Override
    protected void onFirstFrameRendered() {
        DebugLog.log("onRenderFirstFrame: dur %s, pos %s", player.getDuration(), player.getCurrentPosition());
        Date currDate = new Date();
        // timeshiftStart is now minus player.getDuration(). Program offsets are measured from this time.
        timeshiftStart = new Date(currDate.getTime() - player.getDuration());
        // Reset to 0 so only a timeshift jump below sets a program-based floor.
        minSeekPosition = 0;
        // Live playback too close to the edge is moved back; timeshift jumps to the program position
        if(playbackType == PlaybackType.AIR && player.getDuration() - player.getCurrentPosition() < 30000 && player.getDuration() >= 50000){
            DebugLog.log("was shifted");
            // Example: with a duration of 120 000 and a position of 100 000, the gap is 20 000,
            // which is below 30 000, so playback moves to 80 000, 40 s behind the edge.
            player.seekTo(player.getDuration() - 40000);
        } else if(playbackType == PlaybackType.TIMESHIFT && timeshiftSeekPending && getCurrentProgram() != null){
            // Clearing the flag makes the jump happen once per playTimeshift, not on every later
            // first frame.
            timeshiftSeekPending = false;
            // Example: a program starting 1 800 000 ms after timeshiftStart, with a
            // playbackPosition of 600 000 chosen while seeking, gives 2 400 000.
            long position = getCurrentProgram().getStart().getTime() - timeshiftStart.getTime() + playbackPosition;
            player.seekTo(position);
            // minSeekPosition becomes the program start offset, and seekBackward will not go below
            // it.
            minSeekPosition = getCurrentProgram().getStart().getTime() - timeshiftStart.getTime();
        }
        // Video streams start here, after any position change. startHlsPlayback starts only radio
        // itself.
        player.setPlayWhenReady(true);
    }

    private void handleCasError(CasError casError){
        // A null error leaves the current error state unchanged.
        if(casError != null)
        {
            ErrorInfo errorInfo = null;
            switch (casError.type) {
                case SIMPLE_TEXT:

                    DebugLog.log("handleCasError SIMPLE_TEXT message %s", casError.message);
                    resumePlayerFocus();
                    errorInfo = new ErrorInfo(
                            casError.message
                    );
                    break;

                case AUTH_TO_SUBSCRIBE:
                case AUTH_FOR_TRIAL:
                    resumePlayerFocus();
                    DebugLog.log("handleCasError AUTH_TO_SUBSCRIBE  message %s", casError.message);
                    // A CAS auth error while a user is stored means the session is no longer
                    // valid, so the profile and session are cleared and a re-login is offered.
                    if(SessionManager.getUser() != null){
                        SessionManager.clearUserProfile(requireContext());
                        SessionManager.clearSession(requireContext(), false);
                        errorInfo = new ErrorInfo(
                                getString(R.string.session_expired),
                                getString(R.string.login_action_button),
                                view -> onSessionExpiredLoginClick(view)
                        );
                    } else {
                        errorInfo = new ErrorInfo(
                                casError.message,
                                getActivity().getString(R.string.login_action_button),
                                view -> onLoginClick(view)
                        );
                    }
                    break;

                case SUBSCRIBE_TO_WATCH:
                case TRIAL_ENDED:
                    resumePlayerFocus();
                    DebugLog.log("handleCasError SUBSCRIBE_TO_WATCH  message %s", casError.message);
                    errorInfo = new ErrorInfo(
                            casError.message,
                            getActivity().getString(R.string.subscribe_action_button),
                            view -> onSubscribeClick(view)
                    );
                    break;

                // Unlisted error types get the generic unavailable message and a connectivity
                // check.
                default:
                    DebugLog.log("handleCasError default");
                    scheduleConnectivityCheck();
                    errorInfo = new ErrorInfo(getActivity().getResources().
                            getString(R.string.error_channel_not_available));
                    break;
            }
            setErrorInfo(errorInfo);
        }
    }

    public void logPlaybackStarted(Channel channel) {
        // Nothing is logged without a named channel or an analytics instance.
        if(channel == null || channel.getName() == null || analytics == null){
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(channel.getId()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.getName());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tvchannel");
        analytics.logEvent("playback_started", params);
    }

    private void resumePlayerFocus(){
        if(getView() == null){
            return;
        }
        ((VideoPlaybackActivity)requireActivity()).hideNoConnectionScreen();
        getVerticalGrid().requestFocus();
    }

    private void initializePlayer() {
        DebugLog.log("initializePlayer");
        if(getContext() == null){
            return;
        }
        // ExoPlayer parameters in order: 10 s of buffer is needed before switching up, switching
        // down is allowed with under 25 s buffered, 25 s is kept when discarding, and 1.2 is the
        // bandwidth fraction.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(
                10000,
                25000,
                25000,
                1.2f
        );
        // A new selector and settings dialog are built with every player, so the dialog always
        // controls the current player's tracks.
        trackSelector = new DefaultTrackSelector(requireContext(), trackSelectionFactory);
        trackSelectionDialog = new VideoSettingsDialog(requireContext());
        trackSelectionDialog.setTrackSelector(trackSelector);
        player = new SimpleExoPlayer.Builder(requireContext()).setTrackSelector(trackSelector).build();
        player.setVideoSurfaceView(mVideoSurfaceView);
        player.addAnalyticsListener(playerListener);
        // Live playback restarts the channel; anything else replays the current program from the
        // archive.
        if (isPlayingLive()) {
            playChannel();
        } else {
            playProgram();
        }
    }

    /**
     * Cancels an in-flight URL request before it is replaced or the player goes away.
     */
    private void releaseCasRequest(){
        if (casRequest != null) {
            casRequest.cancel();
            casRequest = null;
        }
    }

    private void releasePlayer() {
        // Pending retries are cancelled so none fires against a released player.
        cancelPendingRetry();
        if (player != null) {
            player.release();
            player.removeAnalyticsListener(playerListener);
            player = null;
        }
        releaseCasRequest();
        stopTrackingPlaybackPosition();
    }

    private void onConnectivityChanged(boolean connected){
        if(!connected){
            closePlayerOverlays();
        } else {
            resumePlayerFocus();
        }
    }

    private void onSessionExpiredLoginClick(View view){
        Intent intent = new Intent(getActivity(), LogInActivity.class);
        startActivity(intent);
    }

    private void onLoginClick(View view){
        Intent intent = new Intent(getActivity(), LogInActivity.class);
        startActivity(intent);
    }

    private void onSubscribeClick(View view){
        Intent intent = new Intent(getActivity(), PlansActivity.class);
        startActivity(intent);
    }

    private void handlePlayerError(){
        // Example: with retryCount at 0 or 1 the retry runs at once, at 2 to 4 it waits 10 000 ms,
        // and from 5 an error is shown, so at most five retries follow each reset.
        if(retryCount < 2) {
            retryRunnable.run();
        } else if(retryCount < 5){
            // Any queued retry is removed first so only one delayed retry is pending.
            cancelPendingRetry();
            retryHandler.postDelayed(retryRunnable, 10000);
        } else {
            if(isPlayingLive()){
                setErrorInfo(new ErrorInfo(getString(R.string.error_channel_not_available)));
            } else {
                setErrorInfo(new ErrorInfo(getString(R.string.error_program_not_available)));
                // Clearing playingChannel means changeChannel no longer treats this channel as
                // already playing, and startPlaybackDelayHandler sees a different selection.
                playingChannel = null;
            }
        }
    }

    /**
     * Repeats the current mode without resetting retryCount, unlike restartPlayback.
     */
    private void retryPlayback(){
        DebugLog.log("playercall retry");
        switch (playbackType) {
            case AIR:
                playChannel();
                break;
            case TIMESHIFT:
                playTimeshift();
                break;
            case ARCHIVE:
                playProgram();
                break;
        }
        // Incremented after the start call, so a synchronous failure inside it still sees the old
        // count.
        retryCount++;
    }

    /**
     * Full restart: clears retries and the counter, stops the player and shows the shutter before
     * starting the current mode again.
     */
    private void restartPlayback(){
        DebugLog.log("mPlaybackDelayRunnable");
        cancelPendingRetry();
        retryCount = 0;
        if (player != null) {
            player.stop();
        }
        showShutter();
        hideProgress();
        switch (playbackType) {
            case AIR:
                playChannel();
                break;
            case TIMESHIFT:
                playTimeshift();
                break;
            case ARCHIVE:
                playProgram();
                break;
        }
    }

    /**
     * A retry from the UI counts toward retryCount like an automatic one.
     */
    public void retryFromUi() {
        retryRunnable.run();
    }

    @Override
    protected void playCurrentChannel() {
        super.playCurrentChannel();
        // Tells the user that playback has returned to live before the channel restarts.
        Toast.makeText(requireContext(), getString(R.string.you_are_on_air), Toast.LENGTH_SHORT).show();
        playChannel();
    }

    /**
     * bitrate is already in kbps, as computed in onBandwidthEstimate.
     */
    private void showBadConnectionDialog(long bitrate){
        if(getView() == null){
            return;
        }
        new BadConnectionDialog(requireContext(), bitrate).show();
    }

    /**
     * Throttles the rewind-locked toast to at most one every 2000 ms.
     */
    private boolean rewindHintEnabled = true;

    private void enableRewindHint(){
        rewindHintEnabled = true;
    }

    /**
     * Seeking on live switches to timeshift, which jumps to playbackPosition on its first frame.
     * In timeshift, landing within 30 s of player.getDuration() returns to live.
     */
    private void finishSeek(){
        switch (playbackType) {
            case AIR:
                playTimeshift();
                break;
            case TIMESHIFT:
                if (playbackPosition >= player.getDuration() - 30000) {
                    playCurrentChannel();
                } else {
                    player.seekTo(playbackPosition);
                }
                break;
            case ARCHIVE:
                player.seekTo(playbackPosition);
                break;
        }
        // Clearing the flag lets position tracking start again on the next playback start.
        seeking = false;
        DebugLog.log("onStopChangingPlaybackPosition");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops pending UI, seek, dialog and connectivity callbacks so none runs after the
        // fragment is destroyed.
        showProgressHandler.removeCallbacksAndMessages(null);
        positionHandler.removeCallbacksAndMessages(null);
        seekHandler.removeCallbacksAndMessages(null);
        badConnectionHandler.removeCallbacksAndMessages(null);
        cancelConnectivityCheck();
    }

    /**
     * An age confirmation continues the switch the same way as a channel without gating.
     */
    private void onParentAgeConfirmed(boolean navigationForward, View view) {
        playOrDelay(navigationForward);
    }

    private void onAdultPinConfirmed(boolean navigationForward) {
        playOrDelay(navigationForward);
    }

    /**
     * Once the PIN dialog has been shown, later adult channel changes skip it.
     */
    private boolean parentCheckNeeded = true;
    /**
     * An empty PIN selects the age-question path in changeChannel instead of the PIN dialog.
     */
    private String parentPin = "";

    /**
     * Without a current channel this is the first play: adult gating is skipped, and for an adult
     * channel (whose PIN the launcher asked) parentCheckNeeded is cleared. The PIN branch runs only while parentCheckNeeded is still set,
     * and showing the PIN dialog clears it.
     */
    @Override
    protected void changeChannel(Channel channel, boolean navigationForward) {
        boolean notFirstPlay = true;
        if(getCurrentChannel() == null){
            notFirstPlay = false;
        }
        if(notFirstPlay == false && channel != null && channel.isAdult()){
            parentCheckNeeded = false;
        }

        super.changeChannel(channel, navigationForward);

        // A delayed switch from an earlier selection is dropped before the new one is decided.
        cancelChannelSwitch();

        // Reselecting the channel that is already live does nothing.
        if(playingChannel == channel && playbackType == PlaybackType.AIR){
            return;
        }

        // Any other change, including the playing channel while in timeshift or archive, goes back
        // to live.
        playbackType = PlaybackType.AIR;

        if(channel != null){
            DebugLog.log("setChannel %s", channel.getName());
        }

        if (channel == null) {
            return;
        }

        // Adult channels need an age confirmation or the parental PIN before playback
        if(parentPin.length() == 0 && channel.isAdult() && notFirstPlay){
            // When the flag is not set, the channel plays without a question. Choosing No leaves
            // playback unchanged.
            if (ParentActivity.consumeAgeFlag(requireContext())) {
                new AlertDialogBuilder(requireContext())
                        .setMessage(R.string.parent_age_message)
                        .addButton(R.string.button_yes, (view) -> onParentAgeConfirmed(navigationForward, view))
                        .addButton(R.string.button_no, null)
                        .show();
            } else {
                playOrDelay(navigationForward);
            }
        } else if(parentPin.length() > 0 && channel.isAdult() && parentCheckNeeded && notFirstPlay){
            parentCheckNeeded = false;
            PinCodeDialog pinCodeDialog = new PinCodeDialog(requireContext(), parentPin);
            pinCodeDialog.setOnPinConfirmed(() -> onAdultPinConfirmed(navigationForward));
            pinCodeDialog.show();
        } else {
            playOrDelay(navigationForward);
        }

        // The channel is saved even while an age or PIN dialog is still waiting for an answer.
        if (category != null) {
            saveLastChannel(channel, category);
        }
    }

    private void seekForward(){
        if(playbackType == PlaybackType.AIR){
            return;
        }
        // The forward step is capped 1000 ms short of player.getDuration().
        playbackPosition += seekStep;
        // Example: with a duration of 3 600 000, a position of 3 590 000 and a step of 36 000, the
        // sum 3 626 000 exceeds the duration, so the position becomes 3 599 000.
        if(playbackPosition > player.getDuration()){
            playbackPosition = player.getDuration() - 1000;
        }
    }

    private void seekBackward(){
        // The minSeekPosition floor is checked first. The zero floor can only apply when
        // minSeekPosition is negative.
        playbackPosition -= seekStep;
        // Example: with minSeekPosition at 1 800 000, a position of 1 810 000 and a step of 36
        // 000, the result 1 774 000 is clamped back to 1 800 000.
        if(playbackPosition < minSeekPosition){
            playbackPosition = minSeekPosition;
        } else if(playbackPosition < 0){
            playbackPosition = 0;
        }
    }

    private void playOrDelay(boolean navigationForward) {
        // Backward navigation plays at once. Forward navigation waits through the switch delay so
        // quickly browsed channels are not each started.
        if(navigationForward == false){
            playbackDelayRunnable.run();
            return;
        }
        startPlaybackDelayHandler();
    }

    private void playTimeshift(){
        // Without a current program there is no timeshift URL, so live playback is used instead.
        if(getCurrentProgram() == null){
            playChannel();
            return;
        }
        playbackType = PlaybackType.TIMESHIFT;
        // Set before the request so onFirstFrameRendered jumps to the program offset when the
        // stream starts.
        timeshiftSeekPending = true;

        String url = getCurrentProgram().getTimeshiftUrl();
        casRequest = new CasRequest(url, null);
        scheduleConnectivityCheck();
        casRequest.execute(new CasRequest.Callback() {
            @Override
            public void onSuccess(CasResponse casResponse) {
                DebugLog.log("playTimeshift onCas %s", casResponse.getPlaybackUrl());
                cancelConnectivityCheck();
                startHlsPlayback(Uri.parse(casResponse.getPlaybackUrl()));
                // Controls are refreshed to reflect the switch to timeshift mode.
                updateControls();
            }

            @Override
            public void onError(CasError casError) {
                DebugLog.log("playProgram onCasError %s", casError);
                handleCasError(casError);
            }

            @Override
            public void onFailure() {
                DebugLog.log("playTimeshift onCasError");
                listenForConnectivity();
            }
        });
    }

    private void startHlsPlayback(Uri uri){
        // A released player is rebuilt here, since playChannel releases it before requesting a new
        // URL.
        if (player == null) {
            initializePlayer();
        }
        if(uri == null || player == null || getContext() == null){
            return;
        }
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setMimeType("application/x-mpegURL")
                .build();
        DefaultHttpDataSource.Factory dataSourceFactory =
                new DefaultHttpDataSource.Factory();
        // Requests carry the app's user agent built from ApiAuth.
        dataSourceFactory.setUserAgent(Util
                .getUserAgent(requireContext(), ApiAuth.getUserAgent()));
        HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        player.setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
        player.prepare();
        // Radio starts immediately. Other streams wait for onFirstFrameRendered to set
        // playWhenReady.
        if(isRadioChannel()){
            player.setPlayWhenReady(true);
        }
    }

    public void playChannel(){
        Channel channel = getCurrentChannel();
        if (channel == null) {
            return;
        }
        if(getActivity() == null){
            return;
        }
        // Calls within 1000 ms of the last accepted one are ignored. Example: a second call 400 ms
        // later returns without doing anything.
        if(System.currentTimeMillis() - lastPlayTime < 1000){
            return;
        }
        lastPlayTime = System.currentTimeMillis();
        playbackType = PlaybackType.AIR;
        playbackPosition = 0;
        DebugLog.log("playChannel %s", channel.getName());
        stopTrackingPlaybackPosition();
        releaseCasRequest();
        // The old player is released, and startHlsPlayback builds a new one when the URL arrives.
        releasePlayer();
        Stream stream = channel.getSource().getStream();
        // Only YOUTVC streams can play. Other types return before playingChannel changes.
        if(stream.getType() != Stream.Type.YOUTVC){
            setErrorInfo(new ErrorInfo(
                    getActivity().getResources().
                            getString(R.string.error_channel_not_available)
            ));
            return;
        }
        scheduleShowProgress();
        // Replaying the same channel keeps the earlier previousChannel.
        if(channel != playingChannel) {
            previousChannel = playingChannel;
        }
        playingChannel = channel;
        if(channel.isAvailable()){
            casRequest = new CasRequest(stream.getUrl(), null);
            scheduleConnectivityCheck();
            casRequest.execute(new CasRequest.Callback() {
                @Override
                public void onSuccess(CasResponse casResponse) {
                    cancelConnectivityCheck();
                    Uri uri = Uri.parse(casResponse.getPlaybackUrl());
                    DebugLog.log("onCas url %s", uri);
                    startHlsPlayback(uri);
                    logPlaybackStarted(channel);
                    // A successful URL ends any running connection-quality job.
                    ConnectionQualityManager.cancelConnectionJob();
                }

                @Override
                public void onError(CasError casError) {
                    DebugLog.log("onCasError(error) %s", casError.message);
                    handleCasError(casError);
                }

                @Override
                public void onFailure() {
                    DebugLog.log("play channel onCasError");
                    listenForConnectivity();
                    // A failed request also goes through the retry counter, unlike the timeshift
                    // and archive paths.
                    handlePlayerError();
                }
            });
        } else {
            // The time format follows the device's 12- or 24-hour setting.
            DateFormat format = android.text.format.DateFormat.getTimeFormat(getActivity());
            String start = format.format(playingChannel.getStartsAtDate());
            String stop = format.format(playingChannel.getStopsAtDate());
            setErrorInfo(new ErrorInfo(String.format(getActivity().getResources()
                    .getString(R.string.error_channel_not_available_in_time), start, stop)));
        }
    }

    private long lastPlayTime = 0;

    @Override
    protected void onVideoSizeChanged(int width, int height){
        super.onVideoSizeChanged(width, height);
        DebugLog.log("onVideoSizeChanged %sx%s", width, height);
        if(trackSelectionDialog != null) {
            trackSelectionDialog.setHeight(height);
        }
    }

    @Override
    protected void onSeekStopped() {
        // A stop without a started seek is ignored.
        if (seeking == false) {
            return;
        }
        seekHandler.removeCallbacksAndMessages(null);
        // finishSeek runs 250 ms later. A new onSeekRequested clears seekHandler, so quick
        // repeated presses extend the same seek.
        seekHandler.postDelayed(() -> finishSeek(), 250);
    }

    @Override
    protected void onSurfaceReady(Surface surface) {
        if (player != null) {
            // The new surface is attached only when a player exists. initializePlayer attaches the
            // surface view otherwise.
            player.setVideoSurface(surface);
        }
    }

    public void playProgram() {
        // The spinner appears after 3 s unless playback starts first.
        scheduleShowProgress();
        Program program = getCurrentProgram();
        playbackType = PlaybackType.ARCHIVE;
        // Archive playback starts from the beginning of the program.
        playbackPosition = 0;
        DebugLog.log("playProgram %s", program.getTitle());
        String url = getCurrentProgram().getUrl();
        casRequest = new CasRequest(url, null);
        scheduleConnectivityCheck();
        casRequest.execute(new CasRequest.Callback() {
            @Override
            public void onSuccess(CasResponse casResponse) {
                DebugLog.log("playProgram onCas %s", casResponse.getPlaybackUrl());
                cancelConnectivityCheck();
                startHlsPlayback(Uri.parse(casResponse.getPlaybackUrl()));
            }

            @Override
            public void onError(CasError casError) {
                DebugLog.log("playProgram onCasError %s", casError);
                handleCasError(casError);
            }

            @Override
            public void onFailure() {
                DebugLog.log("playProgram onCasError");
                listenForConnectivity();
            }
        });
    }

    @Override
    protected void onSeekRequested(boolean navigationForward) {
        DebugLog.log("onStartChangingPlaybackPosition");
        // No seeking while an error is shown.
        if(errorInfo != null){
            return;
        }
        // Forward seeking on special channels is blocked and only shows the hint toast.
        if (navigationForward && specialChannel) {
            if(rewindHintEnabled){
                rewindHintEnabled = false;
                Toast.makeText(getContext(), R.string.rewind_locked, Toast.LENGTH_SHORT).show();
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> enableRewindHint(),
                        2000);
            }
            return;
        }

        if (getCurrentProgram() == null) {
            return;
        }

        seekAnimator.cancel();

        // On the first tick of a held seek the start time is recorded. On live, the position
        // becomes the time since the program began; for example, a program that started 20 minutes
        // ago gives 1 200 000.
        if (seeking == false) {
            seekStartTime = System.currentTimeMillis();
            stopTrackingPlaybackPosition();
            if (playbackType == PlaybackType.AIR) {
                playbackPosition = new Date().getTime() - getCurrentProgram().getStart().getTime();
            }
        }
        seeking = true;

        seekHandler.removeCallbacksAndMessages(null);
        // Live playback measures against the program's own duration; everything else uses
        // player.getDuration().
        long fullDuration = (isPlayingLive() && getCurrentProgram() != null) ? getCurrentProgram().getDuration() : player.getDuration();
        // One unit is 1% of the duration. Example: 3 600 000 gives 36 000 ms per tick, 72 000
        // after 1 s of holding and 108 000 after 3 s.
        final int unit = (int)(fullDuration/100f);
        // The seek step grows the longer the key is held
        new Runnable(){
            @Override
            public void run() {
                long seekDuration = System.currentTimeMillis() - seekStartTime;
                if(seekDuration < 1000){
                    seekStep = unit;
                } else if(seekDuration < 3000){
                    seekStep = 2 * unit;
                } else {
                    seekStep = 3 * unit;
                }
                if(navigationForward){
                    seekForward();
                } else {
                    seekBackward();
                }
                notifyPlaybackProgress();
                // Ticks repeat every 250 ms until onSeekStopped or the next onSeekRequested clears
                // seekHandler.
                seekHandler.postDelayed(this, 250);
            }
        }.run();
    }

    protected void togglePlayback() {
        // Play and pause toggle on player.isPlaying(), and the play/pause control is updated to match.
        if(player.isPlaying()){
            player.setPlayWhenReady(false);
            setPlayPauseState(false);
        } else {
            player.setPlayWhenReady(true);
            setPlayPauseState(true);
        }
    }
}
