/*
 * Launches MainActivity under Robolectric in a landscape TV configuration and drives it through
 * AppRule's backend, broadcasts and remote keys, checking the splash, the browse headers, category
 * pages of banner and channel rows, search, playback launches, parental checks, device limits and
 * the per-minute reloads. Most tests reach the home screen through launchToHome, or a category
 * page through openCategory, which start the app and wait until category headers exist. The
 * interaction helpers key, type and click each end with app.settle() so queued work runs before
 * the next assertion. Playback is observed only as the activity the screen starts for result, read
 * and consumed by startedPlayback.
 */
package ua.lormelor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import app.channels.ChannelRepository;
import app.channels.SessionManager;
import app.tv.cards.HeaderPresenter;
import app.tv.cards.HeaderlessCardRow;
import app.tv.cards.TopProgramCardView;
import app.ui.dialogs.DeviceListDialog;
import app.ui.dialogs.PinCodeDialog;
import app.ui.dialogs.SplashDialog;
import testing.AppRule;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.playback.VideoPlaybackActivity;
import ua.lormelor.androidtv.plans.PlansActivity;
import ua.lormelor.androidtv.settings.LogInActivity;
import ua.lormelor.androidtv.settings.SearchFragment;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.TopBanner;

/**
 * The main screen as the launcher starts it (MainActivity), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MainScreenTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Kept so tests can pause, stop, restart and resume the same activity; tests that build the
     * activity without it leave it null.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    /**
     * A receiver of the app registered without an export flag fails, as on Android 14 for the
     * manifest's target SDK 34 (the player's library registers its own, so only here).
     */
    @BeforeClass
    public static void checkReceiverExportFlags() {
        // Set before the tests of this class run, so each of them fails on a receiver registered
        // without RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
    }

    @AfterClass
    public static void stopCheckingReceiverExportFlags() {
        // Cleared after the class so later test classes run without the check.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void splashShowsTheProviderUntilReadyThenTheBrowseHomeAndGlobalErrorsOnIt() {
        // Frames run on the looper's clock, so animations cannot carry it past the splash's 1.2 s
        // in one step.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume before the app is started,
        // so the splash is already showing when loading begins.
        activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        app.start();
        View root = activity.findViewById(R.id.splash_root);
        // Once the settings arrive, the splash turns to the provider's colour with its logo, while
        // the app's own logo stays hidden.
        app.runUntil("provider's colour and logo", () -> ((ColorDrawable) root.getBackground()).getColor() == 0xFF1E88E5
                && activity.findViewById(R.id.logo_isp).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo_lormelor).getVisibility());

        // The splash hides only after readiness; a GlobalError afterwards brings it back, showing
        // the broadcast's error text in the message view.
        app.runUntil("browse home", () -> App.isReady() && activity.splash.getVisibility() == View.GONE);
        activity.sendBroadcast(new Intent("lormelor.Broadcast.GlobalError").putExtra("lormelor.Broadcast.Extra.ErrorText", "Server error"));
        app.runUntil("error on the splash", () -> activity.splash.getVisibility() == View.VISIBLE);
        assertEquals("Server error", ((TextView) activity.findViewById(R.id.msg_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg).getVisibility());
    }

    @Test
    public void readyBroadcastsWhileTheSplashShowsLoadTheDevicesOnce() {
        app.signIn();
        // Signing in can request the devices itself, so the count is taken after it and only the
        // increase is checked.
        int devices = app.backend.hits("GET", "user/devices");
        activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        app.start();
        app.runUntil("ready", App::isReady);
        // Two AppStateChanged broadcasts while the splash still shows must lead to a single
        // devices request, devices + 1.
        activity.sendBroadcast(new Intent("lormelor.Broadcast.AppStateChanged"));
        activity.sendBroadcast(new Intent("lormelor.Broadcast.AppStateChanged"));
        app.runUntil("browse home", () -> activity.splash.getVisibility() == View.GONE);
        app.settle();
        assertEquals(devices + 1, app.backend.hits("GET", "user/devices"));
    }

    @Test
    public void aProviderColourThatCannotBeReadKeepsTheAppsOwn() {
        // Without the leading '#', the provider's value cannot be read as a colour, and the brand
        // colour stays the app's colorPrimary.
        app.backend.data.primaryColor = "1E88E5";
        launchToHome();
        assertEquals(activity.getColor(R.color.colorPrimary), activity.browseFragment.getBrandColor());
    }

    @Test
    public void theSplashDialogFocusesItsFirstButtonOnlyWhenAsked() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashDialog.SplashActions none = new SplashDialog.SplashActions() {
            public void onFirst() {}
            public void onSecond() {}
            public void onThird() {}
        };
        // With true the first button takes focus, with false the dismiss button does; each dialog
        // is dismissed so the next is shown alone.
        for (boolean first : new boolean[] {true, false}) {
            SplashDialog dialog = new SplashDialog(activity, first, null, none);
            dialog.show();
            assertTrue(dialog.findViewById(first ? R.id.first_button : R.id.dismiss_button).isFocused());
            dialog.dismiss();
        }
    }

    @Test
    public void aHeaderViewReboundFromTheProfileRowToACategoryDropsItsIconAndOffset() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeaderPresenter presenter = new HeaderPresenter(activity);
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
        // The same holder is bound to the profile row, unbound and rebound to an ordinary
        // category, as a recycled header view would be; the category must not keep the profile's
        // icon or top margin.
        presenter.onBindViewHolder(holder, new PageRow(new HeaderItem(MainFragment.PROFILE_ROW_ID, "Profile")));
        presenter.onUnbindViewHolder(holder);
        presenter.onBindViewHolder(holder, new PageRow(new HeaderItem(2, "Sport")));
        assertEquals(View.GONE, holder.view.findViewById(R.id.image).getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) holder.view.getLayoutParams()).topMargin);
    }

    @Test
    public void browseHomeListsProfileSearchAndTheCategoriesWithTheProvidersBranding() {
        launchToHome();
        // Profile and Search precede the categories, and the two top categories come last.
        assertEquals(List.of("Profile", "Search", "All channels", "Top channels", "News", "Sport", "Kids", "Movies", "Music", "Adult",
                "Popular now", "For the evening"), headers());
        assertEquals(0xFF1E88E5, activity.browseFragment.getBrandColor());
        app.runUntil("provider's logo in the title", () -> ((ImageView) activity.findViewById(R.id.top_logo)).getDrawable() != null);

        // A favourite shows the Favourites category once the rows are rebuilt.
        app.signIn();
        // After sign-in the channels reload for the user; channel 104 must be back before it can
        // become a favourite.
        app.runUntil("channels reloaded for the user", () -> ChannelRepository.getChannelById(104) != null);
        ChannelRepository.addToFavorites(activity, ChannelRepository.getChannelById(104));
        // The rows are rebuilt only on ChannelsUpdated; Favorites then sits at index 3, right
        // after Profile, Search and All channels.
        activity.sendBroadcast(new Intent("lormelor.Broadcast.ChannelsUpdated"));
        app.runUntil("favourites header", () -> headers().contains("Favorites"));
        assertEquals(2 + 1, headers().indexOf("Favorites"));
    }

    @Test
    public void categoryPageShowsBannersThenChannelsInRowsOfFiveAndPlaysAClickedChannel() {
        // Category 90001 holds all seven channels: one banner row, then channel rows of five and
        // two.
        ChannelCategoryFragment page = openCategory(90001);
        ObjectAdapter rows = page.getAdapter();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0) instanceof HeaderlessCardRow);
        assertEquals(5, ((ListRow) rows.get(1)).getAdapter().size());
        assertEquals(2, ((ListRow) rows.get(2)).getAdapter().size());
        // Played and expired banners, and those of other services, are not offered.
        assertEquals(List.of("Evening news live", "Premium for less"), bannerTitles(page));

        // The column of the card selected in one row is kept when the selection moves to another.
        page.setSelectedPosition(1, false);
        app.settle();
        // SelectItemViewHolderTask selects card 3, the fourth, in row 1 once that row's view
        // holder is ready.
        page.setSelectedPosition(1, false, new ListRowPresenter.SelectItemViewHolderTask(3));
        app.runUntil("fourth card", () -> page.getSelectedPosition() == 3);
        // Row 2 has only two cards, so column 3 does not exist there and the selection lands on
        // its last card, index 1.
        page.setSelectedPosition(2, false);
        app.runUntil("last card of the last row", () -> page.getSelectedPosition() == 1);
        page.setSelectedPosition(1, false);
        app.settle();
        // Back in row 1 the grid takes the column reached in row 2, index 1, not the fourth card
        // it had before.
        assertEquals(1, ((ListRowPresenter.ViewHolder) page.getRowViewHolder(1)).getGridView().getSelectedPosition());

        // Playback gets the channel's id and the id of the category it was played from.
        click(page, ChannelRepository.getChannelById(104));
        Intent played = startedPlayback();
        assertEquals(104, played.getIntExtra("VideoPlaybackActivity", 0));
        assertEquals(90001L, played.getLongExtra("VideoPlaybackActivityCategory", 0));
    }

    @Test
    public void aBannerCardReboundToAnotherBannerDropsTheTimeOfTheFirst() {
        ChannelCategoryFragment page = openCategory(90001);
        ArrayList<View> found = new ArrayList<>();
        // Finds the banner's title view, then walks up its parents to the card holding it.
        page.requireView().findViewsWithText(found, "Evening news live", View.FIND_VIEWS_WITH_TEXT);
        View card = found.get(0);
        while (!(card instanceof TopProgramCardView)) {
            card = (View) card.getParent();
        }
        TextSwitcher time = card.findViewById(R.id.time);
        // The live banner shows the on-air label; rebinding the same card to the other banner must
        // clear that text rather than keep it.
        assertEquals(activity.getString(R.string.on_air), ((TextView) time.getCurrentView()).getText().toString());
        ((TopProgramCardView) card).bindBanner(banner(page, "Premium for less"));
        assertEquals("", ((TextView) time.getCurrentView()).getText().toString());
    }

    @Test
    public void bannerClickPlaysItsChannelOrOpensItsPlanOnce() {
        app.signIn();
        ChannelCategoryFragment page = openCategory(90001);
        // The live banner plays its channel, 101.
        click(page, banner(page, "Evening news live"));
        assertEquals(101, startedPlayback().getIntExtra("VideoPlaybackActivity", 0));
        // Cleared so the next started activity read is the one the second banner causes.
        shadowOf(activity).clearNextStartedActivities();

        click(page, banner(page, "Premium for less"));
        Intent plans = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlansActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(4, plans.getIntExtra("plan_id", 0));
        // The second banner opens plan 4 in PlansActivity, and null here shows that the click
        // started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anAdultChannelAsksTheAgeQuestionOnce() {
        // Category 6 is the adult category holding channel 105.
        ChannelCategoryFragment page = openCategory(6);
        click(page, ChannelRepository.getChannelById(105));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.parent_age_message), shadowOf(question).getMessage().toString());
        // Confirming the age question starts playback.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(105, startedPlayback().getIntExtra("VideoPlaybackActivity", 0));

        // The second click must start playback directly, since startedPlayback fails when nothing
        // was started; the answer is remembered.
        click(page, ChannelRepository.getChannelById(105));
        assertEquals(105, startedPlayback().getIntExtra("VideoPlaybackActivity", 0));
    }

    @Test
    public void anAdultChannelWithAPinPlaysOnlyAfterTheRightPin() {
        // With a parental PIN stored, the adult channel asks for it in a PinCodeDialog instead of
        // the age question.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putString("lormelor.parent_pin_key", "1234").apply();
        ChannelCategoryFragment page = openCategory(6);
        click(page, ChannelRepository.getChannelById(105));
        PinCodeDialog dialog = (PinCodeDialog) ShadowDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.pin_input);
        // A wrong PIN starts nothing and leaves the dialog open for another try.
        pin.setText("0000");
        dialog.findViewById(R.id.pin_ok).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        // The right PIN, entered in the same dialog, starts playback and closes it.
        pin.setText("1234");
        dialog.findViewById(R.id.pin_ok).performClick();
        assertEquals(105, startedPlayback().getIntExtra("VideoPlaybackActivity", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theResultOfPlaybackScrollsToThePlayedChannel() {
        ChannelCategoryFragment page = openCategory(90001);
        click(page, ChannelRepository.getChannelById(101));
        Intent played = startedPlayback();
        // Channel 101 was played, but the result names 104; the page scrolls to channel row 1,
        // card 3, where 104 sits, and the row's grid reaches that card a little later.
        shadowOf(activity).receiveResult(played, 1, new Intent().putExtra("VideoPlaybackActivity", 104));
        app.settle();
        assertEquals(1, page.getVerticalGridView().getSelectedPosition());
        assertEquals(3, page.getSelectedPosition());
        app.runUntil("card in focus", () -> ((ListRowPresenter.ViewHolder) page.getRowViewHolder(1)).getGridView().getSelectedPosition() == 3);
    }

    @Test
    public void startupOnVideoSelectsTheLastCategoryAndPlaysTheLastChannel() {
        // The stored last category, 2, and channel, 102, make the launch select the Sport header
        // and play that channel without a click.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit()
                .putLong("ua.lormelor.androidtv.last_channel_category_id", 2)
                .putInt("ua.lormelor.androidtv.last_channel_id", 102).apply();
        launchToHome();
        app.runUntil("last channel played", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(headers().indexOf("Sport"), activity.browseFragment.getSelectedPosition());
        Intent played = startedPlayback();
        assertEquals(102, played.getIntExtra("VideoPlaybackActivity", 0));
        assertEquals(2L, played.getLongExtra("VideoPlaybackActivityCategory", 0));
    }

    @Test
    public void searchFiltersTheChannelsAndPlaysAResult() {
        launchToHome();
        // Header 1 is Search.
        activity.browseFragment.setSelectedPosition(1, false);
        app.runUntil("search page", () -> activity.browseFragment.getMainFragment() instanceof SearchFragment
                && activity.findViewById(R.id.search_text_editor) != null);
        SearchFragment search = (SearchFragment) activity.browseFragment.getMainFragment();
        ((EditText) activity.findViewById(R.id.search_text_editor)).setText("arena");
        // Two rows mean the results are in; row 1 holds the matching channels, one for "arena".
        app.runUntil("results", () -> search.getAdapter().size() == 2);
        ArrayObjectAdapter results = (ArrayObjectAdapter) ((ListRow) search.getAdapter().get(1)).getAdapter();
        assertEquals(1, results.size());
        search.getOnItemViewClickedListener().onItemClicked(null, results.get(0), null, null);
        Intent played = startedPlayback();
        assertEquals(102, played.getIntExtra("VideoPlaybackActivity", 0));
        // A search result is played under category 90001, not under a search category.
        assertEquals(90001L, played.getLongExtra("VideoPlaybackActivityCategory", 0));
    }

    @Test
    public void theRemoteReachesTheSearchFieldTypesAQueryAndPlaysAResult() {
        launchToHome();
        // One press down from where the headers start selects Search.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.runUntil("search page", () -> activity.browseFragment.getMainFragment() instanceof SearchFragment
                && activity.findViewById(R.id.search_text_editor) != null);
        SearchFragment search = (SearchFragment) activity.browseFragment.getMainFragment();
        // Right moves focus from the headers into the search field.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.findViewById(R.id.search_text_editor).hasFocus());
        // "sport" matches two channels; an extra "x" then matches none, and DEL restores the same
        // two in the same adapter.
        type("sport");
        app.runUntil("results", () -> search.getAdapter().size() == 2);
        ArrayObjectAdapter results = (ArrayObjectAdapter) ((ListRow) search.getAdapter().get(1)).getAdapter();
        assertEquals(List.of("Sport Arena", "Sport Replay"), List.of(((Channel) results.get(0)).getName(), ((Channel) results.get(1)).getName()));
        type("x");
        app.runUntil("no results", () -> results.size() == 0);
        key(KeyEvent.KEYCODE_DEL);
        app.runUntil("results again", () -> results.size() == 2);
        // Down leaves the field for the results and center plays the first, Sport Arena, channel
        // 102.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(102, startedPlayback().getIntExtra("VideoPlaybackActivity", 0));
    }

    @Test
    public void theTopCategoriesShowOnTheFirstHomeAndEachOpensItsOwnChannels() {
        launchToHome();
        List<String> headers = headers();
        assertEquals(List.of("Popular now", "For the evening"), headers.subList(headers.size() - 2, headers.size()));
        // Presses down from the current header to the last one, "For the evening", whose page
        // lists 104 then 102; one press up shows "Popular now" with 103 then 101.
        for (int row = activity.browseFragment.getSelectedPosition(); row < headers.size() - 1; row++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(List.of(104, 102), pageChannels());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(List.of(103, 101), pageChannels());
    }

    @Test
    public void theFirstReturnFromPlaybackKeepsThePageAndTheCardPlayed() {
        launchToHome();
        // Down twice through the headers, right into the page, down from the banners to the first
        // channel row, then right three times to its fourth card, channel 104.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        ChannelCategoryFragment page = (ChannelCategoryFragment) activity.browseFragment.getMainFragment();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent played = startedPlayback();
        assertEquals(104, played.getIntExtra("VideoPlaybackActivity", 0));

        // The activity leaves the front for playback; the result is delivered after restart and
        // before resume, the order Android uses.
        screen.pause().stop();
        screen.restart();
        shadowOf(activity).receiveResult(played, 1, new Intent().putExtra("VideoPlaybackActivity", 104));
        screen.resume();
        app.settle();
        // Coming back must keep the same page instance and the played card's row and column
        // instead of rebuilding the page.
        assertTrue(page == activity.browseFragment.getMainFragment());
        assertEquals(1, page.getVerticalGridView().getSelectedPosition());
        assertEquals(3, page.getSelectedPosition());
    }

    @Test
    public void noConnectionShowsItsScreenAndRetryReloadsUntilTheBackendAnswers() {
        // No app.start() here: the Retry button alone loads the app, and the screen hides once it
        // is ready.
        activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        activity.sendBroadcast(new Intent("lormelor.Broadcast.NoConnection"));
        app.runUntil("no-connection screen", () -> activity.noConnectionScreen.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_retry).performClick();
        app.runUntil("loaded and hidden", () -> App.isReady() && activity.noConnectionScreen.getVisibility() == View.GONE);
    }

    @Test
    public void theNoConnectionScreenGoesWhenTheNetworkIsBackOnRetryOrTheConnectivityBroadcast() {
        launchToHome();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Network loss is a null active network plus a CONNECTIVITY_ACTION broadcast; the first
        // pass recovers through the focused Retry button, the second through another connectivity
        // broadcast once the network is back.
        for (boolean retry : new boolean[] {true, false}) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            app.runUntil("no-connection screen", () -> activity.noConnectionScreen.getVisibility() == View.VISIBLE);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            if (retry) {
                assertTrue(activity.findViewById(R.id.btn_retry).isFocused());
                key(KeyEvent.KEYCODE_DPAD_CENTER);
            } else {
                activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            app.runUntil("main screen back", () -> activity.noConnectionScreen.getVisibility() == View.GONE);
        }
    }

    @Test
    public void aColdStartWithASavedSignInLoadsTheSettingsOnceAndShowsTheProvidersChannels() {
        // Sign-in then restart leaves a saved session for a cold start, after which the start
        // settings must be fetched exactly once more.
        app.signIn();
        app.restart();
        int settings = app.backend.hits("GET", "start");
        launchToHome();
        assertEquals(settings + 1, app.backend.hits("GET", "start"));
        assertEquals(7, ChannelRepository.getChannels().size());
        assertTrue(headers().contains("News"));
        // The saved user is restored without signing in again.
        assertNotNull(SessionManager.getUser());
    }

    @Test
    public void tooManyDevicesOffersToRemoveOneAndTheCheckIsMadeAgain() {
        DeviceListDialog devices = familyDeviceList();
        VerticalGridView grid = devices.findViewById(R.id.grid);
        // The family account's six devices are all listed; removing the first brings the backend's
        // count to five.
        app.runUntil("devices shown", () -> grid.getChildCount() == 6);
        grid.getChildAt(0).findViewById(R.id.disable_button).performClick();
        app.runUntil("device removed", () -> app.backend.data.findUser("family@example.com", null).devices.size() == 5);
        app.settle();
        // The list closes after the removal, and no newer dialog has been shown since.
        assertFalse(devices.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == devices);
    }

    @Test
    public void cancellingTheDeviceListLogsOut() {
        // Cancelling the list clears the signed-in user.
        familyDeviceList().cancel();
        app.runUntil("logged out", () -> SessionManager.getUser() == null);
    }

    @Test
    public void anExpiredSessionOffersLogin() {
        String token = app.signIn();
        launchToHome();
        // The session runs out; the next load (after an error shown on the splash) checks the devices.
        app.backend.data.session(token).expired = true;
        // The error and state broadcasts make the screen load again, which meets the expired
        // session and shows the session-expired dialog.
        activity.sendBroadcast(new Intent("lormelor.Broadcast.GlobalError"));
        activity.sendBroadcast(new Intent("lormelor.Broadcast.AppStateChanged"));
        app.runUntil("session expired", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.session_expired), shadowOf(dialog).getMessage().toString());
        // Its positive button leads to LogInActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(LogInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAtTheHeadersAsksToExitAndInACategoryFirstReturnsToTheTopRows() {
        ChannelCategoryFragment page = openCategory(90001);
        // Hides the headers so the page holds the focus before Back is tested.
        activity.browseFragment.startHeadersTransition(false);
        page.setSelectedPosition(2, false);
        app.settle();
        // In a category below its top rows, the first Back only scrolls back to row 1 and keeps
        // the headers hidden.
        activity.onBackPressed();
        app.settle();
        assertEquals(1, page.getVerticalGridView().getSelectedPosition());
        assertFalse(activity.browseFragment.isShowingHeaders());
        // The second Back shows the headers; the wait covers the end of the transition before Back
        // is pressed again.
        activity.onBackPressed();
        app.runUntil("headers", () -> activity.browseFragment.isShowingHeaders() && !activity.browseFragment.transitionRunning);

        // Back at the headers asks to exit, and confirming finishes the activity.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_confirtation_message), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyMinuteInFrontTheProgrammesAndExpiredBannersAreReloaded() {
        // The backend's clock runs 11 minutes behind, so the banners' 10-minute TTL has passed, and
        // the lite programmes' TTL is now.
        app.backend.data.clockOffsetMillis = -TimeUnit.MINUTES.toMillis(11);
        app.backend.data.liteTtlMillis = 0;
        launchToHome();
        int programmes = app.backend.hits("POST", "program/lite");
        int banners = app.backend.hits("POST", "banners/top");
        // ACTION_TIME_TICK is the system's per-minute broadcast; on it the due programmes and
        // expired banners are requested again.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.runUntil("reloaded", () -> app.backend.hits("POST", "program/lite") > programmes
                && app.backend.hits("POST", "banners/top") > banners);

        // Once paused, a tick causes no banner request.
        screen.pause();
        app.settle();
        int paused = app.backend.hits("POST", "banners/top");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.settle();
        assertEquals(paused, app.backend.hits("POST", "banners/top"));
    }

    private DeviceListDialog familyDeviceList() {
        // Signs in with the family account and waits for the device-list dialog that follows the
        // home screen.
        app.signIn("family@example.com", backend.BackendData.TEST_PASSWORD);
        launchToHome();
        app.runUntil("device list", () -> ShadowDialog.getLatestDialog() instanceof DeviceListDialog);
        return (DeviceListDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Maps each character by offset from KEYCODE_A, so 's' gives KEYCODE_A + 18, KEYCODE_S; only
     * lowercase a to z map to letter keys.
     */
    private void type(String text) {
        for (char c : text.toCharArray()) {
            key(KeyEvent.KEYCODE_A + c - 'a');
        }
    }

    /**
     * The channels of the page shown, row by row, after its banners.
     */
    private List<Integer> pageChannels() {
        // Waits for a category page first; every row, the banner row included, is read as a
        // ListRow and only Channel cards are kept.
        app.runUntil("category page", () -> activity.browseFragment.getMainFragment() instanceof ChannelCategoryFragment);
        ObjectAdapter rows = ((ChannelCategoryFragment) activity.browseFragment.getMainFragment()).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ObjectAdapter cards = ((ListRow) rows.get(i)).getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                if (cards.get(j) instanceof Channel) {
                    ids.add(((Channel) cards.get(j)).getId());
                }
            }
        }
        return ids;
    }

    private void key(int code) {
        // Keys reach the screen in front as the system sends them: through its window, which has
        // the focus.
        android.view.ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        // Focus is granted only when missing, so repeated keys do not repeat the focus change.
        if (!activity.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        }
        // Each key is a down then an up event, and settle lets the navigation it causes run.
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.settle();
    }

    private void launchToHome() {
        activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        app.start();
        // More than two headers means categories follow Profile and Search; the final settle lets
        // pending layout and loads finish.
        app.runUntil("browse home", () -> App.isReady() && activity.splash.getVisibility() == View.GONE && headers().size() > 2);
        app.settle();
    }

    private ChannelCategoryFragment openCategory(long id) {
        launchToHome();
        MainFragment home = activity.browseFragment;
        // Headers 0 and 1 are Profile and Search, so the category at index i of categories has
        // header 2 + i; the first category, 90001, opens from header 2.
        home.setSelectedPosition(2 + home.categories.indexOf(ChannelRepository.getCategoryById(id)), false);
        // The page counts as open only once its grid view exists.
        app.runUntil("category page", () -> home.getMainFragment() instanceof ChannelCategoryFragment
                && ((ChannelCategoryFragment) home.getMainFragment()).getVerticalGridView() != null);
        app.settle();
        return (ChannelCategoryFragment) home.getMainFragment();
    }

    private List<String> headers() {
        List<String> names = new ArrayList<>();
        ObjectAdapter rows = activity.browseFragment.getAdapter();
        // Before the browse fragment has an adapter this returns an empty list, which the waits
        // rely on.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            names.add(((PageRow) rows.get(i)).getHeaderItem().getName());
        }
        return names;
    }

    private List<String> bannerTitles(ChannelCategoryFragment page) {
        List<String> titles = new ArrayList<>();
        // Row 0 of a category page is the banner row.
        ObjectAdapter banners = ((ListRow) page.getAdapter().get(0)).getAdapter();
        for (int i = 0; i < banners.size(); i++) {
            titles.add(((TopBanner) banners.get(i)).getTitle());
        }
        return titles;
    }

    private TopBanner banner(ChannelCategoryFragment page, String title) {
        ObjectAdapter banners = ((ListRow) page.getAdapter().get(0)).getAdapter();
        for (int i = 0; i < banners.size(); i++) {
            if (((TopBanner) banners.get(i)).getTitle().equals(title)) {
                return (TopBanner) banners.get(i);
            }
        }
        // A missing title fails the test with the title named.
        throw new AssertionError("No banner " + title);
    }

    /**
     * A click on a card, as the page's rows hand it to the listener the page registered.
     */
    private void click(ChannelCategoryFragment page, Object item) {
        // Views and holders are passed as null; only the item is given.
        page.getOnItemViewClickedListener().onItemClicked(null, item, null, null);
        app.settle();
    }

    private Intent startedPlayback() {
        // Takes and consumes the next activity started for result, so each call checks a new
        // launch and fails if none was started; playback must use request code 0x2F00.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("playback started", started);
        assertEquals(VideoPlaybackActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0x2F00, started.requestCode);
        return started.intent;
    }
}
