package ua.lormelor.androidtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.channels.ChannelRepository;
import app.channels.ProgramRepository;
import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.androidtv.MainActivity;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;

/**
 * The player (VideoPlaybackActivity) as the main screen starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaybackTest {
    @Rule
    public final AppRule app = new AppRule();

    private ActivityController<VideoPlaybackActivity> screen;
    private VideoPlaybackActivity activity;
    private ChannelPlayerFragment player;

    @Test
    public void playsTheChannelsStreamLiveUnderItsOverlayWhoseControlsHide() {
        play(101, 1);
        assertEquals(1, app.backend.hits("GET", "cas/play/{channel}"));
        assertTrue(app.backend.hits("GET", "hls/{kind}/{id}/master.m3u8") > 0);
        Channel channel = ChannelRepository.getChannelById(101);
        app.runUntil("programmes", () -> text(R.id.current_program_title).length() > 0);
        assertEquals("On air:  " + ProgramRepository.getOnAirProgram(channel).getTitle(), text(R.id.current_program_title));
        assertTrue(text(R.id.next_program_title).endsWith(": " + ProgramRepository.getNextProgram(channel).getTitle()));
        assertFalse(text(R.id.clock).isEmpty());
        assertNotNull(((ImageView) activity.findViewById(R.id.channel_icon)).getDrawable());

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
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(channels.get(channels.size() - 1).getId());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(101);
        app.runUntil("controls hidden", () -> !player.controlsVisible);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertPlaying(channels.get(1).getId());

        // Up shows the controls, down moves to the channel row.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        player.rowsGrid.setSelectedPosition(2);
        app.settle();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPlaying(channels.get(2).getId());
    }

    private void assertPlaying(int channel) {
        assertEquals(channel, player.getCurrentChannel().getId());
        app.runUntil("playing " + channel, () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
        assertEquals(channel, player.currentChannel2.getId());
        // The player ignores a second start within a second of the last.
        long later = System.currentTimeMillis() + 1000;
        app.runUntil("a second on", () -> System.currentTimeMillis() > later);
    }

    /**
     * Launches the app, plays the channel as the main screen does (ChannelListActivity.playChannel)
     * and waits until the player is ready (the shutter goes).
     */
    private void play(int channel, long category) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.start();
        app.runUntil("app ready", App::isReady);
        main.playChannel(ChannelRepository.getChannelById(channel), category);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        activity = (screen = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup()).get();
        player = (ChannelPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_container);
        app.runUntil("player ready", () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
