/*
 * Drives the home screen's settings row under Robolectric. Each test starts the app through the
 * rule, builds MainActivity and waits for the row's cards. It then clicks a card, launches the
 * screen that click started and steps through that screen's guided actions. Results are checked
 * through toasts, stored preferences, broadcasts and the backend's recorded data and hits. The
 * main activity and the token live in fields set by openMenu, so openMenu must run before menu,
 * cards or click. Asynchronous work is awaited with app.runUntil or by idling the main looper.
 */
package ua.lormelor.androidtv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.channels.IspManager;
import app.channels.SessionManager;
import app.tv.cards.CardData;
import backend.BackendData;
import backend.SettingsRoutes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.androidtv.MainActivity;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PlansActivity;

/**
 * The settings menu as the home screen shows it under its Profile header, and the screens its
 * cards open, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /**
     * The rule supplies everything outside the activities: its backend, context, signIn, start,
     * runUntil and sent are used throughout.
     */
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Set only by openMenu; until then menu() and click() would dereference null.
     */
    private MainActivity main;
    /**
     * Kept only when openMenu signs in, so the logout test can check that the backend dropped
     * exactly this session.
     */
    private String token;

    /**
     * Starts the app as the launcher does (signed in first if asked) and waits for the menu's cards.
     */
    private void openMenu(boolean signedIn) {
        // Signing in happens before app.start, so the session already exists when the home screen
        // is built.
        if (signedIn) {
            token = app.signIn();
        }
        app.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row fills asynchronously, so runUntil keeps the app running until cards() stops
        // being empty.
        app.runUntil("settings menu", () -> !cards().isEmpty());
    }

    /**
     * The page under the Profile header (the home screen makes a new one when it rebuilds).
     */
    private SettingsMenuFragment menu() {
        // Looked up on every call rather than cached, so a page replaced by a rebuild is never
        // read stale. The cast fails if the main fragment is not the settings page.
        BrowseSupportFragment home = (BrowseSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_container);
        return (SettingsMenuFragment) home.getMainFragment();
    }

    private List<CardData> cards() {
        // An empty list while the page or its first row is missing lets runUntil conditions poll
        // without throwing.
        if (menu() == null || menu().getAdapter().size() == 0) {
            return List.of();
        }
        // The cards are the items of the first row: a ListRow whose own adapter is an
        // ArrayObjectAdapter.
        return ((ArrayObjectAdapter) ((ListRow) menu().getAdapter().get(0)).getAdapter()).unmodifiableList();
    }

    /**
     * Ids in display order, which the tests compare as whole lists, so order matters as much as
     * content.
     */
    private List<Integer> cardIds() {
        List<Integer> ids = new ArrayList<>();
        for (CardData card : cards()) {
            ids.add(card.getId());
        }
        return ids;
    }

    /**
     * Clicks the card as the row does, and returns the screen it started (null if none).
     */
    private Intent click(int cardId) {
        // An id that is not in the row clicks nothing, so the intent returned can only be one
        // started earlier and not yet read.
        for (CardData card : cards()) {
            if (card.getId() == cardId) {
                // The listener is called directly with null view holders and the card's row, just
                // as a row click passes them.
                menu().getOnItemViewClickedListener().onItemClicked(null, card, null, menu().getAdapter().get(0));
            }
        }
        // getNextStartedActivity removes the oldest unread start from the shadow's queue, so each
        // click's intent can be read only once. Null means the click started no activity, as the
        // promo card does while signed out.
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // Fails fast if the intent targets another screen. setup() then takes the activity through
        // create, start, resume and visible.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static GuidedStepSupportFragment step(FragmentActivity activity) {
        // The step on top of the activity's fragment stack, which changes as steps are pushed, so
        // callers read it again after each action.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private static void choose(FragmentActivity activity, long actionId) {
        GuidedStepSupportFragment step = step(activity);
        step.onGuidedActionClicked(step.findActionById(actionId));
    }

    /**
     * Signed out there are five cards: 2001 opens LogInActivity, and the promo card 3002 opens
     * nothing but shows a toast. After sign-in the row rebuilds with eight cards, and the first
     * seven each open one screen.
     */
    @Test
    public void eachCardOpensItsScreenAndPromoCodeAsksToSignInFirst() {
        openMenu(false);
        assertEquals(List.of(2001, 3002, 3001, 1001, 3006), cardIds());
        assertEquals(LogInActivity.class.getName(), click(2001).getComponent().getClassName());
        assertNull(click(3002));
        assertEquals(main.getString(R.string.auth_to_use_promocode_toast), ShadowToast.getTextOfLatestToast());

        app.signIn();
        // The rebuilt row is recognised by its first card turning into 2002.
        app.runUntil("signed-in menu", () -> !cards().isEmpty() && cards().get(0).getId() == 2002);
        assertEquals(List.of(2002, 3005, 3004, 3007, 3002, 3001, 1001, 3006), cardIds());
        Class<?>[] screens = {ProfileActivity.class, PlansActivity.class, ManageSubscriptionActivity.class,
                ParentActivity.class, UsePromoCodeActivity.class, StartupSelectionActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The i-th card pairs with screens[i], from 2002 opening ProfileActivity to 1001
            // opening AboutActivity. The eighth card, 3006, opens a dialog instead.
            assertEquals(screens[i].getName(), click(cardIds().get(i)).getComponent().getClassName());
        }
    }

    @Test
    public void profileShowsTheUserAndLogoutSignsOutOnTheServerAndInFirebase() {
        // Set in the backend data before the app starts, so the first card's image comes from the
        // user record.
        app.backend.data.findUser(BackendData.TEST_EMAIL, null).avatar = "http://localhost/avatar.png";
        openMenu(true);
        assertEquals("Test Viewer", cards().get(0).getTitle());
        assertEquals("http://localhost/avatar.png", cards().get(0).getImageUrl());

        FragmentActivity profile = launch(ProfileActivity.class, click(2002)).get();
        List<String> rows = new ArrayList<>();
        for (GuidedAction action : step(profile).getActions()) {
            rows.add(action.getTitle() + ": " + action.getDescription());
        }
        // Each row joins title and description. The logout row has no description, so string
        // concatenation prints null.
        assertEquals(List.of("User ID: 1", "Phone: " + BackendData.TEST_PHONE, "Name: Test Viewer",
                "Email: " + BackendData.TEST_EMAIL, "Log out: null"), rows);

        // Action 1019 starts LogoutActivity, which is read from the profile's started-activity
        // queue below.
        choose(profile, 1019);
        // A Firebase user exists just before logout, so the null current user checked below proves
        // that logout signed it out.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id", null));
        FragmentActivity logout = launch(LogoutActivity.class, shadowOf(profile).getNextStartedActivity()).get();
        choose(logout, 1);
        assertTrue(logout.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The row rebuilds signed out, recognised by its first card being 2001 again. By then the
        // profile screen is finishing and the backend no longer holds the session.
        app.runUntil("signed out", () -> !cards().isEmpty() && cards().get(0).getId() == 2001);
        assertTrue(profile.isFinishing());
        assertNull(app.backend.data.session(token));
    }

    @Test
    public void aFourDigitPinIsSetAndTheSamePinClearsIt() {
        openMenu(true);
        ParentActivity parent = launch(ParentActivity.class, click(3007)).get();
        // Each pair is the PIN typed and the PIN stored afterwards: two digits are refused, 1234
        // is set, a different 9999 leaves it in place, and 1234 again clears it.
        String[][] entries = {{"12", ""}, {"1234", "1234"}, {"9999", "1234"}, {"1234", ""}};
        for (String[] entry : entries) {
            GuidedStepSupportFragment step = (GuidedStepSupportFragment) parent.getSupportFragmentManager().findFragmentById(android.R.id.content);
            step.findActionById(0).setDescription(entry[0]);
            step.onGuidedActionClicked(step.findActionById(0));
            // Idling the main looper lets the work posted by the click finish before the stored
            // PIN is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entry[1], ParentActivity.getStoredPin(app.context));
            // The activity's flag must follow the stored PIN: enabled exactly while it is
            // non-empty.
            assertEquals(!entry[1].isEmpty(), parent.isPinEnabled());
        }
        // The last round turned the PIN off, so the latest toast is the turned-off message.
        assertEquals(main.getString(R.string.parent_off_seccuss), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types the code into action 1 and proceeds. It then waits until the screen finishes or no
     * longer shows a PromoCodeStep, and app.backend.busy(100) is false. It returns whichever step
     * is showing then.
     */
    private GuidedStepSupportFragment enterPromoCode(FragmentActivity screen, String code) {
        GuidedStepSupportFragment input = step(screen);
        input.findActionById(1).setDescription(code);
        input.onGuidedActionEditedAndProceed(input.findActionById(1));
        app.runUntil("promo code answered", () -> (screen.isFinishing() || !(step(screen) instanceof PromoCodeStep)) && !app.backend.busy(100));
        return step(screen);
    }

    @Test
    public void aKnownPromoCodeIsAppliedAndPlansAreRefreshed() {
        openMenu(true);
        ActivityController<UsePromoCodeActivity> screen = launch(UsePromoCodeActivity.class, click(3002));
        // An empty code stays on the input step and sends no request.
        assertTrue(enterPromoCode(screen.get(), "") instanceof PromoCodeInputFragment);
        assertEquals(0, app.backend.hits("POST", "order/promo/{code}"));

        // CODE_PREMIUM is accepted: a toast, RESULT_OK, a finishing screen, a PlansUpdated
        // broadcast, and the user's second subscription on plan 4.
        enterPromoCode(screen.get(), SettingsRoutes.CODE_PREMIUM);
        assertEquals("Premium is yours for 30 days", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(screen.get().isFinishing());
        assertTrue(app.sent("lormelor.Broadcast.PlansUpdated"));
        assertEquals(4, app.backend.data.findUser(BackendData.TEST_EMAIL, null).subscriptions.get(1).planId);
    }

    @Test
    public void aPromoCodeAnsweredAfterItsScreenIsGoneStillRefreshesThePlans() {
        openMenu(true);
        ActivityController<UsePromoCodeActivity> screen = launch(UsePromoCodeActivity.class, click(3002));
        // Earlier broadcasts are dropped, so the PlansUpdated checked below can only come from
        // this code.
        shadowOf(app.context).clearBroadcastIntents();
        synchronized (app.backend.data) { // the backend's answer waits for the data: the screen goes first
            GuidedStepSupportFragment input = step(screen.get());
            input.findActionById(1).setDescription(SettingsRoutes.CODE_PREMIUM);
            input.onGuidedActionEditedAndProceed(input.findActionById(1));
            // Idling first lets the entry's posted work run before the lifecycle tears the screen
            // down.
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        app.runUntil("plans refreshed", () -> app.sent("lormelor.Broadcast.PlansUpdated"));
        assertEquals("Premium is yours for 30 days", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPromoCodeErrorHasItsOwnMessage() {
        openMenu(true);
        FragmentActivity screen = launch(UsePromoCodeActivity.class, click(3002)).get();
        // Every expected message is a string resource or literal followed by the HTTP status in
        // parentheses.
        String notFound = main.getString(R.string.promocode_not_found) + " (404)";
        List<String[]> cases = new ArrayList<>(List.of(new String[][]{{SettingsRoutes.CODE_USED, main.getString(R.string.promocode_used) + " (403)"},
                {"NOSUCHCODE", notFound},
                {SettingsRoutes.CODE_EXPIRED, main.getString(R.string.promocode_unacceptably) + " (406)"},
                {SettingsRoutes.CODE_BASE, main.getString(R.string.promocode_unacceptably) + " (409)"},
                {SettingsRoutes.CODE_LOCKED, "This promo code is locked by the provider (423)"}}));
        // Four more unknown codes follow the five cases above. The tenth request, even with
        // CODE_PREMIUM, must then get 429 instead of being applied.
        for (int i = 0; i < 4; i++) {
            cases.add(new String[]{"NOSUCHCODE", notFound});
        }
        cases.add(new String[]{SettingsRoutes.CODE_PREMIUM, main.getString(R.string.promocode_to_many_request) + " (429)"});
        for (String[] c : cases) {
            GuidedStepSupportFragment message = enterPromoCode(screen, c[0]);
            // The message step carries its text in the arg_message argument.
            assertEquals(c[1], message.getArguments().getString("arg_message"));
            // Action 1020 leaves the message, and the next round types into action 1 of the input
            // step again.
            choose(screen, 1020);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still one subscription, since the premium code in the last case was refused.
        assertEquals(1, app.backend.data.findUser(BackendData.TEST_EMAIL, null).subscriptions.size());
    }

    @Test
    public void aRecurrentSubscriptionIsCancelledAfterConfirmation() {
        openMenu(true);
        ActivityController<ManageSubscriptionActivity> screen = launch(ManageSubscriptionActivity.class, click(3004));
        app.runUntil("subscriptions", () -> step(screen.get()) instanceof SubscriptionsFragment);
        // Subscription 71 is recurrent, so its description ends with the automatic-payment note.
        GuidedAction base = step(screen.get()).findActionById(71);
        assertEquals("Base", base.getTitle());
        assertTrue(base.getDescription().toString().endsWith("\n" + main.getString(R.string.automatic_payment_emabled_note)));

        // Choosing the subscription shows a confirmation, and 1011 confirms the cancellation.
        choose(screen.get(), 71);
        shadowOf(Looper.getMainLooper()).idle();
        choose(screen.get(), 1011);
        app.runUntil("cancelled", screen.get()::isFinishing);
        assertEquals(main.getString(R.string.autorenew_canceled), ShadowToast.getTextOfLatestToast());
        // The flag must clear both in the app's cached user and in the backend's record.
        assertFalse(SessionManager.getUser().findSubscriptionById(71).isRecurrent());
        assertFalse(app.backend.data.findUser(BackendData.TEST_EMAIL, null).subscriptions.get(0).recurrent);
        // After cancelling, the screen restarts ManageSubscriptionActivity, so the list is shown
        // again.
        assertEquals(ManageSubscriptionActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

        screen.pause().stop().destroy();
        // After destroy, no receiver for UserUpdated may remain registered on the application
        // context.
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app.context).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction("lormelor.Broadcast.UserUpdated"));
        }
    }

    /**
     * The screen is destroyed while the backend's answer is held back, yet the app's cached user
     * must still lose the recurring flag.
     */
    @Test
    public void aCancellationAnsweredAfterItsScreenIsGoneStillRefreshesTheUser() {
        openMenu(true);
        ActivityController<ManageSubscriptionActivity> screen = launch(ManageSubscriptionActivity.class, click(3004));
        app.runUntil("subscriptions", () -> step(screen.get()) instanceof SubscriptionsFragment);
        choose(screen.get(), 71);
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (app.backend.data) { // as above
            choose(screen.get(), 1011);
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        app.runUntil("user refreshed", () -> !SessionManager.getUser().findSubscriptionById(71).isRecurrent());
    }

    @Test
    public void theStartupChoiceDecidesWhatTheNextStartShows() {
        openMenu(false);
        FragmentActivity startup = launch(StartupSelectionActivity.class, click(3001)).get();
        // Option 5002 is checked at first. Choosing 5001 stores 5001 under the startup preference
        // key.
        assertTrue(step(startup).findActionById(5002).isChecked());
        choose(startup, 5001);
        assertEquals(5001, PreferenceManager.getDefaultSharedPreferences(app.context).getInt("ua.lormelor.androidtv.settings.startup_screen_pref_key", 0));

        main.setPlansStartup(false); // the static flag of a new process
        // A new MainActivity built after the choice must settle on header position 2 and not start
        // on plans.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrowseSupportFragment home = (BrowseSupportFragment) next.getSupportFragmentManager().findFragmentById(R.id.main_browse_container);
        // Selection happens after setup, so the position is polled rather than read at once.
        app.runUntil("first category selected", () -> home.getSelectedPosition() == 2);
        assertFalse(next.isPlansStartup());
    }

    @Test
    public void aboutShowsTheVersionAndTheSupportAddress() {
        openMenu(false);
        FragmentActivity about = launch(AboutActivity.class, click(1001)).get();
        // The version row shows the version name followed by the version code in parentheses.
        assertEquals("1.0 (1)", step(about).findActionById(1011).getDescription().toString());
        assertEquals(main.getString(R.string.support_email_address), step(about).findActionById(1014).getDescription().toString());
    }

    @Test
    public void clearDataReloadsTheSettingsAfterConfirmation() {
        openMenu(false);
        // Card 3006 starts no activity but shows an AlertDialog, and its positive button triggers
        // the reload.
        assertNull(click(3006));
        shadowOf(app.context).clearBroadcastIntents();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done only once IspHasChanged was broadcast and App.isReady() holds again; the current UI
        // then has the primary colour checked below.
        app.runUntil("settings reloaded", () -> app.sent("lormelor.Broadcast.IspHasChanged") && App.isReady());
        assertEquals("#1E88E5", IspManager.getCurrentUi().getPrimaryColor());
    }

    @Test
    public void plansWhileSignedOutAskToSignInAndLeadToLogin() {
        openMenu(false);
        // Opening plans while signed out starts AuthToSubscribeActvity instead of PlansActivity.
        main.openPlans(4);
        FragmentActivity prompt = launch(AuthToSubscribeActvity.class, shadowOf(main).getNextStartedActivity()).get();
        // Action 10000 finishes the prompt and starts LogInActivity.
        choose(prompt, 10000);
        assertTrue(prompt.isFinishing());
        assertEquals(LogInActivity.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
    }
}
