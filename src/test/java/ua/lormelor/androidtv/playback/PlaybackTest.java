/*
 * Robolectric tests of VideoPlaybackActivity and its ChannelPlayerFragment in a television
 * configuration. play launches MainActivity, starts the app, asks it to play a channel in a
 * category and builds the player from the intent it started for a result. It then waits until the
 * shutter hides or an error is set. Tests drive the player with key events, control actions and
 * one reflective call, and check per-route backend hit counts, the fragment's fields, preferences,
 * toasts and dialogs. The activity and player fields are set by play and read by the other
 * helpers, so play comes first. Several helpers wait a real second because the player ignores a
 * start within a second of the last.
 */
package ua.lormelor.androidtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.channels.ChannelRepository;
import app.channels.ProgramRepository;
import app.channels.SessionManager;
import app.ui.dialogs.BadConnectionDialog;
import app.ui.dialogs.PinCodeDialog;
import backend.BackendData;
import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.androidtv.MainActivity;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PlansActivity;
import ua.lormelor.androidtv.settings.LogInActivity;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Program;

/**
 * The player (VideoPlaybackActivity) as the main screen starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaybackTest {
    @Rule
    public final AppRule app = new AppRule();

    private VideoPlaybackActivity activity;
    private ChannelPlayerFragment player;

    @Test
    public void playsTheChannelsStreamLiveUnderItsOverlayWhoseControlsHide() {
        play(101, 1);
        // Playing needs both the CAS play request and the HLS master playlist.
        assertTrue(app.backend.hits("GET", "cas/play/{channel}") > 0);
        assertTrue(app.backend.hits("GET", "hls/{kind}/{id}/master.m3u8") > 0);
        Channel channel = ChannelRepository.getChannelById(101);
        // Programme titles load after the stream, so the wait covers both before their text is
        // compared.
        app.runUntil("programmes", () -> text(R.id.current_program_title).length() > 0 && text(R.id.next_program_title).length() > 0);
        assertEquals("On air:  " + ProgramRepository.getOnAirProgram(channel).getTitle(), text(R.id.current_program_title));
        assertTrue(text(R.id.next_program_title).endsWith(": " + ProgramRepository.getNextProgram(channel).getTitle()));
        assertFalse(text(R.id.clock).isEmpty());
        assertNotNull(((ImageView) activity.findViewById(R.id.channel_icon)).getDrawable());

        // The controls start shown and hide on their own; center shows them again, and back hides
        // them rather than leaving the player.
        assertTrue(player.controlsVisible);
        app.runUntil("controls hidden", () -> !player.controlsVisible);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.controlsVisible);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(player.controlsVisible);
    }

    @Test
    public void nextAndPreviousSwitchChannelRoundTheCategoryAndOkOnTheRowPlaysTheFocusedOne() {
        long all = ChannelRepository.getAllChannelsCategoryId();
        play(101, all);
        java.util.List<Channel> channels = ChannelRepository.getCategoryChannels(ChannelRepository.getCategoryById(all), app.context);
        // Previous from channel 101 wraps to the last channel of the category, and next wraps back
        // to 101.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(channels.get(channels.size() - 1).getId());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(101);
        app.runUntil("controls hidden", () -> !player.controlsVisible);
        // With the controls hidden, right switches straight to the next channel in the category.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertPlaying(channels.get(1).getId());

        // Up shows the controls, down moves to the channel row.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Selecting the row position directly stands in for further moves along the row; the
        // settle lets the selection apply before center plays it.
        player.rowsGrid.setSelectedPosition(2);
        app.settle();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPlaying(channels.get(2).getId());
    }

    @Test
    public void programmesPlayFromTheArchiveHeldRewindMovesIntoTimeshiftDigitsJumpAndLiveReturnsToAir() throws Exception {
        // The backend's programmes are half-hour slots of the real clock: the rewind below needs
        // more than 4% of the one on air behind the live point, and the same one on air throughout.
        long slot = TimeUnit.MINUTES.toMillis(30);
        // Worked case: with a 1,800,000 ms slot and into at 10,000, the sleep is 80,000 ms,
        // landing 90 s into the slot; at 1,780,000 it is 110,000 ms, landing 90 s into the next
        // slot.
        long into = System.currentTimeMillis() % slot;
        if (into < 90000 || into > slot - 30000) {
            Thread.sleep((slot + 90000 - into) % slot);
        }
        app.signIn();
        play(101, 1);
        app.runUntil("programme on air", () -> player.getCurrentProgram() != null);
        Program onAir = player.getCurrentProgram();
        // Held rewind steps back 1% of the programme every 250 ms (of the looper), 2% after a second
        // (of the clock); its release plays the timeshift from there.
        View bar = activity.findViewById(R.id.playback_progress);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The first 250 ms starts the held rewind, so the baseline is taken after it and one
        // further step moves back exactly duration/100.
        idle(250);
        long before = position();
        idle(250);
        assertEquals(onAir.getDuration() / 100, before - position());
        // A real second, not looper time, passes the threshold after which each step doubles.
        Thread.sleep(1000);
        before = position();
        idle(250);
        assertEquals(2 * (onAir.getDuration() / 100), before - position());
        long sought = position();
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        idle(250);
        // After release, the player must switch to timeshift and land within 10 s of where the
        // rewind stopped, from a single timeshift request.
        app.runUntil("timeshift at the sought time", () -> player.playbackType == ChannelsPlaybackFragment.PlaybackType.TIMESHIFT
                && Math.abs(position() - sought) < 10000);
        assertEquals(1, app.backend.hits("GET", "cas/timeshift/{programme}"));

        // Previous programme plays the archived programme before the one on air.
        click(player.previousProgramAction);
        Program previous = ProgramRepository.getPreviousArchiveProgram(onAir, player.getCurrentChannel());
        assertEquals(previous, player.getCurrentProgram());
        app.runUntil("archive", () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
        // Previous then next returns to the same programme, each click making its own archive
        // request, three in all.
        click(player.previousProgramAction);
        click(player.nextProgramAction);
        assertEquals(previous, player.getCurrentProgram());
        assertEquals(3, app.backend.hits("GET", "cas/archive/{programme}"));
        app.runUntil("archive", () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
        // Digit 5 seeks to the middle of the programme, within 10 s.
        key(KeyEvent.KEYCODE_5);
        app.runUntil("half-way", () -> Math.abs(position() - previous.getDuration() / 2) < 10000);

        int plays = app.backend.hits("GET", "cas/play/{channel}");
        // The live action asks for confirmation first; accepting returns to air with a new play
        // request.
        click(player.liveAction);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        app.settle();
        assertEquals(ChannelsPlaybackFragment.PlaybackType.AIR, player.playbackType);
        assertTrue(app.backend.hits("GET", "cas/play/{channel}") > plays);
    }

    @Test
    public void aChannelTheCodeListsRefusesForwardSeekingInItsArchive() {
        app.signIn();
        // Channel 399 plays in category 2; in its archive, a held right is refused.
        play(399, 2);
        app.runUntil("programme on air", () -> player.getCurrentProgram() != null);
        click(player.previousProgramAction);
        app.runUntil("archive", () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
        long at = position();
        View bar = activity.findViewById(R.id.playback_progress);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(500);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The refusal shows the rewind_locked toast, and the position moves by less than 5 s.
        assertEquals(app.context.getString(R.string.rewind_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(position() - at < 5000);
    }

    @Test
    public void noConnectionShowsTheRetryScreenWhoseRetryPlaysAgain() throws Exception {
        play(102, 2);
        int plays = app.backend.hits("GET", "cas/play/{channel}");
        // The connection probe pings public hosts, which no test reaches: its answer is given here.
        java.lang.reflect.Method probeAnswer = ChannelPlayerFragment.class.getDeclaredMethod("onConnectivityChanged", boolean.class);
        probeAnswer.setAccessible(true);
        probeAnswer.invoke(player, false);
        View screen = activity.findViewById(R.id.no_connection);
        assertEquals(View.VISIBLE, screen.getVisibility());
        activity.findViewById(R.id.btn_retry).performClick();
        // Retry must make a new play request even while the screen is still shown.
        app.runUntil("asked again", () -> app.backend.hits("GET", "cas/play/{channel}") > plays);
        probeAnswer.invoke(player, true);
        assertEquals(View.GONE, screen.getVisibility());
    }

    @Test
    public void theFavouriteActionTogglesTheChannelOnTheServerAndFlipsItsIcon() {
        app.signIn();
        play(104, 4);
        java.util.Set<Integer> favourites = app.backend.data.findUser(BackendData.TEST_EMAIL, null).favorites;
        // Index 1 is the icon of a channel that is not a favourite, and 0 that of a favourite;
        // each click toggles the set on the server.
        assertEquals(1, player.favoriteAction.getIndex());
        click(player.favoriteAction);
        app.runUntil("favourite on the server", () -> favourites.contains(104));
        assertEquals(0, player.favoriteAction.getIndex());
        click(player.favoriteAction);
        app.runUntil("favourite removed", () -> !favourites.contains(104));
        assertEquals(1, player.favoriteAction.getIndex());
    }

    @Test
    public void theBandwidthSetsTheQualityActionALowOneWarnsAndTheSettingsChooseAQuality() {
        play(102, 2);
        // A slow network: the clock the player measures transfers with runs 20 times faster.
        runFast(200, "low bandwidth", () -> !player.qualityAction.isEnabled());
        // Low bandwidth disables the quality action and then shows a BadConnectionDialog whose
        // message ends with the measured rate in kbps.
        runFast(200, "bad connection", () -> ShadowDialog.getLatestDialog() instanceof BadConnectionDialog);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(R.id.message)).getText().toString().endsWith("kbps"));
        // The warning closes by itself, with no input from the test.
        app.runUntil("warning closed", () -> !warning.isShowing());

        click(player.settingsAction);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.settings_list);
        app.settle();
        java.util.List<String> qualities = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            qualities.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // The settings list offers Auto and then the stream's qualities, highest first.
        assertEquals(java.util.List.of("Auto", "360p", "240p"), qualities);
        // Choosing 240p sets a track override for renderer 0 and saves 240 under the quality
        // preference.
        list.getChildAt(2).performClick();
        MappingTrackSelector.MappedTrackInfo tracks = player.trackSelector.getCurrentMappedTrackInfo();
        assertNotNull(player.trackSelector.getParameters().getSelectionOverride(0, tracks.getTrackGroups(0)));
        assertEquals(240, PreferenceManager.getDefaultSharedPreferences(app.context).getInt("ua.lormelor.androidtv.user_selected_quality", 0));
    }

    @Test
    public void aChannelWithNoCategoriesPlays() {
        // Takes 106 out of every category, so only the all-channels category can hold it.
        app.backend.data.uncategorised.add(106);
        play(106, ChannelRepository.getAllChannelsCategoryId());
        assertPlaying(106);
    }

    @Test
    public void aSavedQualityIsPlayedAndCheckedInTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putInt("ua.lormelor.androidtv.user_selected_quality", 240).apply();
        play(102, 2);
        // The settings action is enabled only once the qualities are known.
        app.runUntil("qualities", () -> player.settingsAction.isEnabled());
        click(player.settingsAction);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.settings_list);
        app.settle();
        assertEquals("240p", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
        // The saved 240 is checked in its row, and Auto is not.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.check).getVisibility());
    }

    @Test
    public void theZoomKeyCyclesFitStretchAndFillRememberedPerChannel() {
        play(103, ChannelRepository.getAllChannelsCategoryId());
        SharedPreferences zoom = app.context.getSharedPreferences(app.context.getString(R.string.zoom_preference_file_key), 0);
        // Each press advances the scale one step in the order FIT, STRETCH, FILL and back to FIT,
        // saved under the channel's id; -1 means nothing is saved.
        key(KeyEvent.KEYCODE_TV_ZOOM_MODE);
        assertEquals(ChannelsPlaybackFragment.VideoScale.STRETCH.ordinal(), zoom.getInt("channel.zoom.103", -1));
        key(KeyEvent.KEYCODE_TV_ZOOM_MODE);
        assertEquals(ChannelsPlaybackFragment.VideoScale.FILL.ordinal(), zoom.getInt("channel.zoom.103", -1));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(104);
        // Channel 104 has its own entry, so its first press gives STRETCH again, starting from
        // FIT.
        key(KeyEvent.KEYCODE_TV_ZOOM_MODE);
        assertEquals(ChannelsPlaybackFragment.VideoScale.STRETCH.ordinal(), zoom.getInt("channel.zoom.104", -1));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(103);
        // Back on 103, its saved FILL is restored, so one press gives FIT.
        key(KeyEvent.KEYCODE_TV_ZOOM_MODE);
        assertEquals(ChannelsPlaybackFragment.VideoScale.FIT.ordinal(), zoom.getInt("channel.zoom.103", -1));
    }

    @Test
    public void theZoomActionInTheControlsCyclesTheScaleAsTheZoomKeyDoes() {
        play(103, ChannelRepository.getAllChannelsCategoryId());
        SharedPreferences zoom = app.context.getSharedPreferences(app.context.getString(R.string.zoom_preference_file_key), 0);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
        // The zoom button is found by its content description in the secondary controls.
        activity.findViewById(R.id.secondary_controls_dock).findViewsWithText(buttons, activity.getString(R.string.action_zoom), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        app.settle();
        assertEquals(ChannelsPlaybackFragment.VideoScale.STRETCH.ordinal(), zoom.getInt("channel.zoom.103", -1));
        buttons.get(0).performClick();
        app.settle();
        assertEquals(ChannelsPlaybackFragment.VideoScale.FILL.ordinal(), zoom.getInt("channel.zoom.103", -1));
    }

    @Test
    public void anAdultChannelPlaysInThePlayerOnlyAfterThePin() {
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putString("lormelor.parent_pin_key", "1234").apply();
        play(104, ChannelRepository.getAllChannelsCategoryId());
        int plays = app.backend.hits("GET", "cas/play/{channel}");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        // With a parental PIN saved, switching to 105 asks for it before any play request is made.
        PinCodeDialog dialog = (PinCodeDialog) ShadowDialog.getLatestDialog();
        assertEquals(plays, app.backend.hits("GET", "cas/play/{channel}"));
        ((EditText) dialog.findViewById(R.id.pin_input)).setText("1234");
        dialog.findViewById(R.id.pin_ok).performClick();
        assertPlaying(105);
    }

    @Test
    public void eachCasErrorShowsItsMessageWithLoginOrSubscribeWhereTheCodeSays() {
        app.signIn();
        Map<Integer, String> errors = app.backend.data.casErrors;
        // Each mapped channel is refused with its code; the message is Refused followed by the
        // code, and the label says which button, if any, is shown.
        errors.putAll(Map.of(101, "SIMPLE_TEXT", 102, "SUBSCRIBE_TO_WATCH", 103, "TRIAL_ENDED", 104, "AUTH_FOR_TRIAL", 106, "AUTH_TO_SUBSCRIBE"));
        play(101, ChannelRepository.getAllChannelsCategoryId());
        assertError("Refused: SIMPLE_TEXT", null);
        assertErrorOf(102, "Refused: SUBSCRIBE_TO_WATCH", "Subscribe", PlansActivity.class);
        assertErrorOf(103, "Refused: TRIAL_ENDED", "Subscribe", PlansActivity.class);
        // Signed in, the session is cleared and a new login offered; signed out, the message stays.
        assertErrorOf(104, activity.getString(R.string.session_expired), "Log in", LogInActivity.class);
        // The session is cleared, so 106 is then refused signed out and keeps its own message.
        assertNull(SessionManager.getUser());
        assertErrorOf(106, "Refused: AUTH_TO_SUBSCRIBE", "Log in", LogInActivity.class);
    }

    @Test
    public void anErrorsButtonTakesFocusWhereADisabledActionWas() {
        play(102, 2);
        app.backend.data.casErrors.put(399, "SUBSCRIBE_TO_WATCH");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertError("Refused: SUBSCRIBE_TO_WATCH", "Subscribe");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.findViewById(R.id.controls_dock).findViewsWithText(found, "Subscribe", View.FIND_VIEWS_WITH_TEXT);
        // The Subscribe button sits where the disabled action was, and its container takes focus.
        assertTrue(((View) found.get(0).getParent()).isFocusable());
    }

    @Test
    public void playerErrorsRetryTwiceAtOnceThenThriceTenSecondsApartThenShowTheError() {
        play(101, ChannelRepository.getAllChannelsCategoryId());
        app.backend.fail("GET", "hls/{kind}/{id}/master.m3u8", 500);
        int plays = app.backend.hits("GET", "cas/play/{channel}");
        long start = SystemClock.uptimeMillis();
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        runFast(25, "error shown", () -> player.errorInfo != null);
        assertError(activity.getString(R.string.error_channel_not_available), null);
        // Six play requests: the first, two at once and then three, each ten seconds apart, so at
        // least 30 s of looper time passes.
        assertEquals(plays + 6, app.backend.hits("GET", "cas/play/{channel}"));
        assertTrue(SystemClock.uptimeMillis() - start >= 30000);
    }

    @Test
    public void leavingReturnsTheLastPlayedChannel() {
        play(101, ChannelRepository.getAllChannelsCategoryId());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(102);
        // The first back hides the controls; the second leaves.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        // The result code is 1, and the last played channel, 102, is returned in the result
        // intent.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(102, shadowOf(activity).getResultIntent().getIntExtra("VideoPlaybackActivity", 0));
    }

    private void assertErrorOf(int channel, String message, String label, Class<?> opens) {
        // Waits first so the player does not ignore this start, then clicks the first primary
        // action, which the error button replaces.
        aSecondOn();
        player.selectChannel(ChannelRepository.getChannelById(channel));
        assertError(message, label);
        click((Action) ((ObjectAdapter) player.controlsRow.getPrimaryActionsAdapter()).get(0));
        assertEquals(opens.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertError(String message, String label) {
        app.runUntil("error", () -> player.errorInfo != null);
        // A null label means the error shows no button.
        assertEquals(message, player.errorInfo.getMessage());
        assertEquals(label, player.errorInfo.getActionLabel());
    }

    private long position() {
        // The controls row's position of the current playback, read in milliseconds.
        return player.controlsRow.getCurrentPosition();
    }

    /**
     * Runs the main looper, its clock (which the player's bandwidth meter and retries also read)
     * moving on by the given millis every 10 ms of real time, until the condition holds; the
     * player still ignores a start within a real second of the last.
     */
    private void runFast(long millis, String what, java.util.function.BooleanSupplier condition) {
        // Gives up after 90 s of real time.
        long deadline = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for: " + what, System.currentTimeMillis() < deadline);
            idle(millis);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private void click(Action action) {
        // Calls the controls' listener directly, skipping views and focus, then settles.
        player.playbackControls.getOnActionClickedListener().onActionClicked(action);
        app.settle();
    }

    private void assertPlaying(int channel) {
        // The selected channel changes at once, but playingChannel only once the shutter has gone.
        assertEquals(channel, player.getCurrentChannel().getId());
        app.runUntil("playing " + channel, () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
        assertEquals(channel, player.playingChannel.getId());
        aSecondOn();
    }

    /**
     * The player ignores a start within a second of the last.
     */
    private void aSecondOn() {
        // Measured on the wall clock, since runUntil is what advances the looper.
        long later = System.currentTimeMillis() + 1000;
        app.runUntil("a second on", () -> System.currentTimeMillis() > later);
    }

    /**
     * Launches the app, plays the channel as the main screen does (ChannelListActivity.playChannel)
     * and waits until the player is ready (the shutter goes).
     */
    private void play(int channel, long category) {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        app.start();
        app.runUntil("app ready", App::isReady);
        main.playChannel(ChannelRepository.getChannelById(channel), category);
        // The main screen starts the player for a result, which is how leaving returns the last
        // channel.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The player covers the main screen, which pauses and stops as the system has it.
        launcher.pause();
        activity = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
        launcher.stop();
        player = (ChannelPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_container);
        // An error also ends the wait, so tests of refused channels get past it.
        app.runUntil("player ready", () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE || player.errorInfo != null);
        aSecondOn();
    }

    private void key(int code) {
        // Sends a down and an up event, as a remote press does, and then settles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
