/*
 * Robolectric tests that drive the playback screen in a TV-sized landscape configuration and check
 * both guide surfaces: the EpgDialog opened from the controls, and the EPG overlay fragment that
 * the guide key shows over the player. Each test first calls play, which sets the shared activity
 * and player fields. Only after that do the tests send keys, clicks or focus moves. Every key and
 * move helper ends by settling the app through AppRule, so assertions see the views after the
 * event has been handled. expectedRows rebuilds the day labels and titles from the backend's own
 * programme data, so the grids are compared against the data the app loads.
 */
package ua.lormelor.androidtv.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.channels.ChannelRepository;
import app.channels.LiteProgramCache;
import app.channels.ProgramRepository;
import app.ui.dialogs.EpgDialog;
import epg.TitleItem;
import testing.AppRule;
import ua.lormelor.androidtv.playback.ChannelsPlaybackFragment.PlaybackType;
import ua.lormelor.androidtv.App;
import ua.lormelor.androidtv.MainActivity;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Program;

/**
 * The programme guide as the player opens it: EpgDialog from the controls' EPG button, and the
 * channel's own guide (EpgFragment) over the player from the guide key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ProgrammeGuideTest {
    /**
     * AppRule supplies the context, the backend with its hit counters and failure switches,
     * sign-in, and the runUntil and settle waits that every helper here relies on.
     */
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Both fields stay null until play runs, so each test must call play before any helper that
     * uses them.
     */
    private VideoPlaybackActivity activity;
    private ChannelPlayerFragment player;

    @Test
    public void dialogListsCategoriesChannelsAndDaysMovesByDpadAndPlaysThePickedProgramme() {
        // Channel 103 is played from category 3; the channel is chosen only through the data the
        // backend serves.
        play(103, 3);
        EpgDialog dialog = openDialog();
        RecyclerView categories = dialog.findViewById(R.id.grid_categories);
        RecyclerView channels = dialog.findViewById(R.id.grid_channels);
        RecyclerView programmes = dialog.findViewById(R.id.grid_programs);
        assertEquals(ChannelRepository.getCategories().size(), categories.getAdapter().getItemCount());
        // Child 0 of the channel grid is the category header row, so the first channel sits at
        // child 1.
        assertEquals("Kids", text(channels.getChildAt(0), R.id.cat_name));
        assertEquals("Kids Planet", text(channels.getChildAt(1), R.id.channel_name));
        assertEquals(LiteProgramCache.findCurrentProgram(player.getCurrentChannel()).getTitle(), text(channels.getChildAt(1), R.id.program_name));
        List<String> rows = new ArrayList<>();
        int onAir = -1;
        // Each row is bound through row() rather than read from getChildAt, because the grid lays
        // out only the rows on screen. Header rows carry R.id.name and programme rows carry
        // R.id.title. If no row shows a visible seekbar, onAir stays -1 and rows.get(onAir)
        // throws.
        for (int i = 0; i < programmes.getAdapter().getItemCount(); i++) {
            View row = row(programmes, i);
            rows.add(text(row, row.findViewById(R.id.name) != null ? R.id.name : R.id.title));
            if (row.findViewById(R.id.seekbar) != null && row.findViewById(R.id.seekbar).getVisibility() == View.VISIBLE) {
                onAir = i;
            }
        }
        assertEquals(expectedRows(103), rows);
        assertEquals(ProgramRepository.getOnAirProgram(player.getCurrentChannel()).getTitle(), rows.get(onAir));

        // Right to the programmes, OK on the last one before the on-air one plays it from the archive.
        app.runUntil("channels focused", channels::hasFocus);
        move(dialog, View.FOCUS_RIGHT);
        assertTrue(programmes.hasFocus());
        // If the on-air programme is the first of today, the row just above it is the today label,
        // so the index steps back two rows to reach yesterday's last programme. Example: for rows
        // [Yesterday, A, B, Today, C, D] with onAir = 4, rows.get(3) is "Today", so past = 2 (B).
        int past = rows.get(onAir - 1).equals(label(0)) ? onAir - 2 : onAir - 1;
        // The grid is scrolled and settled first because findViewHolderForAdapterPosition returns
        // null for a position that has no bound holder.
        programmes.scrollToPosition(past);
        app.settle();
        programmes.findViewHolderForAdapterPosition(past).itemView.requestFocus();
        key(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(dialog.isShowing());
        // Exactly one archive request is expected. Any duplicate request from the click would make
        // this wait time out.
        app.runUntil("archive", () -> app.backend.hits("GET", "cas/archive/{programme}") == 1);
        assertEquals(PlaybackType.ARCHIVE, player.playbackType);
        assertEquals(rows.get(past), player.getCurrentProgram().getTitle());

        // The on-air programme goes back to live.
        dialog = openDialog();
        programmes = dialog.findViewById(R.id.grid_programs);
        programmes.findViewHolderForAdapterPosition(onAir).itemView.performClick();
        // The count of 2 covers the live request made by play and the one made on returning to
        // live.
        app.runUntil("live", () -> player.playbackType == PlaybackType.AIR && app.backend.hits("GET", "cas/play/{channel}") == 2);

        // Left to the categories (the programmes hide); Music's only channel has no guide.
        EpgDialog music = openDialog();
        RecyclerView musicChannels = music.findViewById(R.id.grid_channels);
        app.runUntil("channels focused", musicChannels::hasFocus);
        move(music, View.FOCUS_LEFT);
        categories = music.findViewById(R.id.grid_categories);
        assertTrue(categories.hasFocus());
        assertEquals(View.INVISIBLE, music.findViewById(R.id.grid_programs).getVisibility());
        // The position of category id 5 is looked up with indexOf, so the test does not rely on
        // category order matching the ids.
        categories.findViewHolderForAdapterPosition(ChannelRepository.getCategories().indexOf(ChannelRepository.getCategoryById(5))).itemView.requestFocus();
        // Two children means the category header plus its single channel.
        app.runUntil("Music's channels", () -> musicChannels.getChildCount() == 2 && "Music Box".equals(text(musicChannels.getChildAt(1), R.id.channel_name)));
        move(music, View.FOCUS_RIGHT);
        app.runUntil("no-programme hint", () -> music.findViewById(R.id.no_program_hint).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCategoryWithoutAChannelListLeavesTheDialogOpen() {
        play(103, 3);
        EpgDialog dialog = openDialog();
        RecyclerView channels = dialog.findViewById(R.id.grid_channels);
        app.runUntil("channels focused", channels::hasFocus);
        // A new provider drops the channels, and its playlist fails to load.
        app.backend.fail("POST", "playlist", 500);
        app.context.sendBroadcast(new Intent("lormelor.Broadcast.IspHasChanged"));
        app.settle();
        move(dialog, View.FOCUS_LEFT);
        ((RecyclerView) dialog.findViewById(R.id.grid_categories)).findViewHolderForAdapterPosition(0).itemView.requestFocus();
        // The wait ends when the channel grid is down to a single item after the failed playlist
        // load.
        app.runUntil("no channels", () -> channels.getAdapter().getItemCount() == 1);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void guideKeyShowsTheChannelsDaysOverThePlayerPlaysAStartedProgrammeAndBackClosesIt() {
        play(104, 4);
        View overlay = player.epgFragment.getView();
        // Before the guide key is pressed, the overlay is already attached but drawn fully
        // transparent.
        assertEquals(0f, drawnAlpha(overlay), 0f);
        key(KeyEvent.KEYCODE_GUIDE);
        assertTrue(player.overlayVisible);
        // The progress view shows at once, before the guide data arrives.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.progress).getVisibility());
        // The wait needs both the grid to be visible and the fade to finish at full opacity.
        app.runUntil("guide shown", () -> overlay.findViewById(R.id.browse_grid).getVisibility() == View.VISIBLE && drawnAlpha(overlay) == 1f);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < player.epgFragment.getAdapter().size(); i++) {
            Object item = player.epgFragment.getAdapter().get(i);
            rows.add(item instanceof TitleItem ? ((TitleItem) item).getTitle() : ((Program) item).getTitle());
        }
        assertEquals(expectedRows(104), rows);
        androidx.leanback.widget.VerticalGridView grid = overlay.findViewById(R.id.browse_grid);
        // When the guide opens, it selects the on-air programme, which is checked by programme id
        // rather than by title.
        int onAir = grid.getSelectedPosition();
        assertEquals(player.getCurrentProgram().getId(), ((Program) player.epgFragment.getAdapter().get(onAir)).getId());

        // The edges leave it open (the player's listener does nothing there); a future programme
        // can't be played; a started one plays from the archive and closes the guide.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // The last row is a future programme, so OK on it must leave the overlay open.
        grid.setSelectedPosition(rows.size() - 1);
        app.settle();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.overlayVisible);
        // This uses the same label skip as the dialog test: it steps back two rows when the row
        // above the on-air one is the today label.
        grid.setSelectedPosition(onAir - (rows.get(onAir - 1).equals(label(0)) ? 2 : 1));
        app.settle();
        // The picked programme is read before OK, while the selection still points at it.
        Program picked = (Program) player.epgFragment.getAdapter().get(grid.getSelectedPosition());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.overlayVisible);
        app.runUntil("archive", () -> app.backend.hits("GET", "cas/archive/{programme}") == 1);
        assertEquals(picked.getId(), player.getCurrentProgram().getId());

        // Back closes it and brings the controls back.
        key(KeyEvent.KEYCODE_GUIDE);
        app.runUntil("guide shown", () -> drawnAlpha(overlay) == 1f);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(player.overlayVisible);
        // The controls' first row is checked with a threshold above 0.99 rather than equality, so
        // an alpha that ends just short of 1 still passes.
        app.runUntil("guide gone, controls back", () -> drawnAlpha(overlay) == 0f && player.getVerticalGrid().findViewHolderForAdapterPosition(0).itemView.getAlpha() > 0.99f);
    }

    @Test
    public void guideOfAChannelWithoutOneShowsTheError() {
        // Channel 106 in category 5 is the channel without a guide.
        play(106, 5);
        key(KeyEvent.KEYCODE_GUIDE);
        View overlay = player.epgFragment.getView();
        app.runUntil("error", () -> overlay.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        // While the error is shown, the progress view is removed from layout entirely (GONE), not
        // just hidden.
        assertEquals(View.GONE, overlay.findViewById(R.id.progress).getVisibility());
    }

    /**
     * The programme titles of the channel's guide as the backend sends it, each day's under its
     * label.
     */
    private List<String> expectedRows(int channel) {
        // For each programme, the day offset from today is computed in the system zone. The label
        // for that day is added the first time it appears, and the title follows. Example: two
        // programmes yesterday and one today give [Yesterday, p1, p2, Today, p3].
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> programme : app.backend.data.programmes(app.backend.data.channel(channel), 3, 3, "")) {
            String label = label(ChronoUnit.DAYS.between(LocalDate.now(), ((Date) programme.get("start")).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()));
            if (!rows.contains(label)) {
                rows.add(label);
            }
            rows.add((String) programme.get("title"));
        }
        return rows;
    }

    private String label(long days) {
        // Any negative offset maps to yesterday and any positive offset to tomorrow, so a
        // programme two days ahead is also labelled tomorrow.
        return app.context.getString(days < 0 ? R.string.date_diff_yesterday : days == 0 ? R.string.date_diff_today : R.string.date_diff_tomorrow);
    }

    private EpgDialog openDialog() {
        ArrayList<View> found = new ArrayList<>();
        // The EPG button is found by its content description, not by an id, and the first match is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.action_epg), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        EpgDialog dialog = (EpgDialog) ShadowDialog.getLatestDialog();
        RecyclerView programmes = dialog.findViewById(R.id.grid_programs);
        // The dialog is returned only once its programme grid is visible and has bound rows.
        app.runUntil("programmes", () -> programmes.getVisibility() == View.VISIBLE && programmes.getChildCount() > 0);
        return dialog;
    }

    /**
     * The row at the position as the grid binds it.
     */
    private static View row(RecyclerView grid, int position) {
        // A fresh holder is created and bound outside the grid, which works for positions that are
        // scrolled off screen.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(position));
        grid.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * A D-pad move as the system makes it: the focused view's focus search, then the focus request.
     */
    private void move(android.app.Dialog dialog, int direction) {
        // The dialog needs a focused view; the search starts from it just as a D-pad press would.
        View focused = dialog.getCurrentFocus();
        View next = focused.focusSearch(direction);
        // A null result or the same view means there is nowhere to move, so no focus is requested.
        if (next != null && next != focused) {
            next.requestFocus(direction);
        }
        app.settle();
    }

    private void key(android.app.Dialog dialog, int code) {
        // A down and an up event are both sent so that handlers acting on either one fire.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.settle();
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.settle();
    }

    /**
     * Signs in (archive needs a user), launches the app and plays the channel as the main screen
     * does, until the player is ready and has the channel's guide.
     */
    private void play(int channel, long category) {
        app.signIn();
        // setup() takes MainActivity through create, start and resume before the app is started.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        app.start();
        app.runUntil("app ready", () -> App.isReady() && ChannelRepository.getChannelById(channel) != null);
        main.playChannel(ChannelRepository.getChannelById(channel), category);
        // The player is launched with the same intent that MainActivity started for result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The player covers the main screen, which pauses and stops as the system has it.
        launcher.pause();
        activity = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
        launcher.stop();
        player = (ChannelPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_container);
        // The player counts as ready once its shutter view is gone.
        app.runUntil("player ready", () -> activity.findViewById(R.id.shutter).getVisibility() == View.GONE);
        // A guide asked for while the player's own request for it runs would never be answered.
        Channel playing = player.getCurrentChannel();
        // A channel without a guide skips this wait.
        app.runUntil("player's guide", () -> !playing.hasEpg() || ProgramRepository.getCurrentProgram(playing) != null);
    }

    /**
     * How opaque the view is drawn: its alpha times its parents'.
     */
    private static float drawnAlpha(View view) {
        float alpha = 1f;
        // The loop climbs the parents while they are Views and stops at the view root. Example: a
        // view at 0.5 inside a parent at 0.5 is drawn at 0.25.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            alpha *= ((View) v).getAlpha();
        }
        return alpha;
    }

    private static String text(View view, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
