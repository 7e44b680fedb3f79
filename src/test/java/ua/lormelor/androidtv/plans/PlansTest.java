/*
 * Robolectric tests, in a television configuration, of the plan grid and the price, checkout,
 * email and store-billing steps that follow it. openPlans signs in, starts the app, waits for the
 * first PlansUpdated broadcast, then builds PlansActivity asking for plan 4 and waits until its
 * third card is bound. openPrices follows that card's click into PlanPriceSelectionActivity, and
 * checkout goes on to the web price's options. The fields plans and grid hold the screens from the
 * last openPlans, and item, card, step and row read from them, returning null while a card or
 * action row is unbound. Backend failures are set per method and route before the click that
 * triggers them.
 */
package ua.lormelor.androidtv.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.channels.PlanRepository;
import backend.BackendData;
import backend.BackendServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import store.StoreBilling;
import testing.AppRule;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.plans.ChannelGroup;
import ua.lormelor.common.models.plans.Plan;

/**
 * The plans screens from PlansActivity as MainActivity.openPlans starts it, signed in, against the
 * backend stand-in (plans Free 0, Base 1, Premium 4; Premium's web price 411 is 149 instead of 199,
 * its store price 421) and the store billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlansTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Both are set by openPlans and stay null until it runs.
     */
    private PlansActivity plans;
    private PlansGridFragment grid;

    @Test
    public void gridShowsPlansWithTheirGroupsFocusesTheAskedPlanReloadsAndOpensOnlyBuyablePlans() {
        // Premium is the third plan (Free, Base, Premium), so asking for id 4 must select position
        // 2.
        openPlans(4);
        Plan premium = item(2);
        assertEquals(4, premium.getId());
        assertEquals(2, ((ListRowPresenter.ViewHolder) grid.getRowViewHolder(0)).getGridView().getSelectedPosition());
        List<String> headers = new ArrayList<>();
        // Only bound children are visited, and children without a title view are skipped, so
        // headers holds the visible group titles in order.
        RecyclerView list = card(2).findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                headers.add(title.getText().toString());
            }
        }
        ChannelGroup first = premium.getChannels().get(0);
        assertTrue(premium.getChannels().size() > 1);
        assertEquals(first.getName(), headers.get(0));

        // A reload replaces the Plan objects, so an identity change at position 2 shows that the
        // grid took the new data.
        PlanRepository.updatePlans(app.context);
        app.runUntil("grid reloaded", () -> item(2) != premium);

        // Free cannot be bought, so its click starts nothing, while Premium's click opens price
        // selection with its id in the plan extra.
        assertFalse(item(0).isCanBuy());
        card(0).performClick();
        assertNull(shadowOf(plans).getNextStartedActivity());
        card(2).performClick();
        Intent started = shadowOf(plans).getNextStartedActivity();
        assertEquals(PlanPriceSelectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("plan", 0));
    }

    @Test
    public void priceSelectionShowsEachGatewayWithItsPricesAndLeadsWebToCheckoutAndStoreToTheOrder() {
        PlanPriceSelectionActivity prices = openPrices();
        List<String> titles = new ArrayList<>();
        for (GuidedAction action : step(prices).getActions()) {
            titles.add(action.getTitle() + " " + action.getDescription());
        }
        // Each gateway is a header action with no description, hence the null, followed by its
        // month price: 149 on the web and the full 199 in the store.
        assertEquals(List.of("Card null", "month 149 ₴", "Google Play null", "month 199 ₴"), titles);
        // The discounted web row shows its old price struck through in a second description line;
        // the store row has no discount, so that line is gone.
        TextView second = row(prices, 411).findViewById(R.id.guidedactions_item_description2);
        assertEquals("199 ₴", second.getText().toString());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertTrue((second.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, row(prices, 421).findViewById(R.id.guidedactions_item_description2).getVisibility());

        row(prices, 411).performClick();
        app.runUntil("checkout options", () -> step(prices) instanceof CheckoutOptionsFragment);
        prices.onBackPressed();
        // Going back rebuilds the price step, so the wait is for its store row to be bound again.
        app.runUntil("prices again", () -> row(prices, 421) != null);
        row(prices, 421).performClick();
        // Commits the pending transaction without idling the looper, so the step is checked while
        // the order is still loading.
        prices.getSupportFragmentManager().executePendingTransactions();
        assertTrue(step(prices) instanceof OrderLoadingFragment);
    }

    @Test
    public void payingOnTheWebCreatesTheOrderAndOpensItsPaymentPage() throws Exception {
        PlanPriceSelectionActivity prices = checkout();
        row(prices, 1).performClick();
        // Peek waits without consuming; get then takes the intent off the queue.
        app.runUntil("browser", () -> shadowOf(prices).peekNextStartedActivity() != null);
        Intent browser = shadowOf(prices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The payment page URL is the backend base followed by order, a numeric order id and pay.
        assertTrue(url, url.matches(app.backend.baseUrl() + "order/\\d+/pay"));
        // Fetches the page over HTTP from the test backend; the call blocks on the test thread.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page, page.contains("Premium") && page.contains("149"));
    }

    @Test
    public void aValidEmailGetsThePaymentLinkAndAnInvalidOneIsRefusedUnsent() {
        PlanPriceSelectionActivity prices = checkout();
        // In checkout options, action 2 leads to the email step, whose action 1 is the address
        // field and action 2 the send button.
        row(prices, 2).performClick();
        app.runUntil("email", () -> step(prices) instanceof PaymentEmailFragment && row(prices, 1) != null);
        TextView description = step(prices).getView().findViewById(R.id.description);
        assertTrue(description.getText().toString().startsWith("month за 149 ₴"));

        enterEmail(prices, "not-an-email");
        // An invalid address shows a toast and disables send, so the click below leaves the email
        // step in place even after settling.
        assertEquals(prices.getString(R.string.incorrect_email), ShadowToast.getTextOfLatestToast());
        assertFalse(step(prices).findActionById(2).isEnabled());
        row(prices, 2).performClick();
        app.settle();
        assertTrue(step(prices) instanceof PaymentEmailFragment);

        enterEmail(prices, "buyer@example.com");
        row(prices, 2).performClick();
        app.runUntil("link sent", () -> step(prices) instanceof PaymentLinkSentFragment && row(prices, 1) != null);
        TextView title = step(prices).getView().findViewById(R.id.title);
        assertEquals(prices.getString(R.string.done_label), title.getText().toString());
    }

    @Test
    public void storeBillingBuysNothingUnpaidAndAGivenPurchaseIsValidatedAcknowledgedAndClosesPlans() {
        PlanPriceSelectionActivity prices = openPrices();
        // The subscription count is taken first so the test can show that an unpaid attempt adds
        // none and a paid one appends exactly one.
        BackendData.User user = app.backend.data.findUser(BackendData.TEST_EMAIL, null);
        int subscriptions = user.subscriptions.size();
        row(prices, 421).performClick();
        app.runUntil("store message", () -> StoreBilling.UNPAID_MESSAGE.equals(ShadowToast.getTextOfLatestToast()));
        app.runUntil("back at the prices", () -> step(prices) instanceof PlanPriceSelectionGuidedFragment);
        assertEquals(subscriptions, user.subscriptions.size());
        assertFalse(prices.isFinishing());

        // Registers a purchase for Premium's store product, so the next store click finds
        // something to validate.
        StoreBilling.givePurchase("premium.android.month");
        // Counts the earlier PlansUpdated broadcasts so that a new one can be told apart after the
        // purchase.
        int reloads = app.broadcasts("lormelor.Broadcast.PlansUpdated").size();
        row(prices, 421).performClick();
        app.runUntil("purchase completed", prices::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(prices).getResultCode());
        // The purchase appends a subscription at index subscriptions, the old size, and it must be
        // for plan 4.
        assertEquals(4, user.subscriptions.get(subscriptions).planId);
        app.runUntil("plans reloaded", () -> app.broadcasts("lormelor.Broadcast.PlansUpdated").size() > reloads);
        // Hands RESULT_OK back to PlansActivity for the price intent that openPrices only peeked
        // at, which then closes the plans screen too.
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(plans.isFinishing());
    }

    @Test
    public void anOrderTheBackendRefusesShowsItsMessageAndGoesBack() {
        PlanPriceSelectionActivity prices = openPrices();
        // A 500 on the order request: the dialog shows the backend's message, and dismissing it
        // returns to the prices with an Error toast.
        app.backend.fail("PUT", "order/{price}", 500);
        row(prices, 421).performClick();
        app.runUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failure set by the test", dialog.getContentView().getText().toString());
        dialog.dismiss();
        app.runUntil("back at the prices", () -> step(prices) instanceof PlanPriceSelectionGuidedFragment);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSelectedCardScrollsItsChannelsToTheEndThenWaitsAtTheTopAndStopsWhenLeft() {
        openPlans(4);
        RecyclerView list = card(2).findViewById(R.id.list);
        // Idles 10 ms at a time, failing after 6000 steps, that is 60 s of looper time, until the
        // channel list reaches its bottom.
        for (int i = 0; list.canScrollVertically(1); i++) {
            assertTrue("reaches the end", i < 6000);
            idle(10);
        }
        // Two seconds after reaching the end, the list must be back at the top.
        idle(2000);
        assertEquals(0, list.computeVerticalScrollOffset());
        // Moving focus off the card must stop the cycle, so six further seconds leave the list at
        // the top.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(card(2).hasFocus());
        idle(6000);
        assertEquals(0, list.computeVerticalScrollOffset());
    }

    @Test
    public void ordersLeftBeforeTheirRepliesStayLeft() {
        PlanPriceSelectionActivity prices = openPrices();
        app.backend.fail("PUT", "order/{price}", 500);
        row(prices, 421).performClick();
        // Commits the click's transaction and presses back before the looper runs, so the failing
        // reply arrives after the step was left and must show no dialog.
        prices.getSupportFragmentManager().executePendingTransactions();
        prices.onBackPressed();
        app.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(step(prices) instanceof PlanPriceSelectionGuidedFragment);

        // Passes status 0 for the order route and fails the email-link request instead, so the
        // second race leaves the email step while that reply is pending.
        app.backend.fail("PUT", "order/{price}", 0);
        app.backend.fail("POST", "order/{order}/emailpaymentlink", 500);
        sendLink(prices);
        prices.onBackPressed();
        app.settle();
        assertTrue(step(prices) instanceof PaymentEmailFragment);
    }

    @Test
    public void anOrderErrorWithoutAReadableBodyShowsTheGenericMessage() {
        PlanPriceSelectionActivity prices = openPrices();
        // A 502 whose body is plain text rather than a readable error falls back to the generic
        // API message.
        app.backend.fail("PUT", "order/{price}", BackendServer.Reply.json(502, "Bad Gateway"));
        row(prices, 421).performClick();
        app.runUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(prices.getString(R.string.some_api_error), errorText());
        ShadowDialog.getLatestDialog().dismiss();
        app.runUntil("back at the prices", () -> row(prices, 411) != null);
        // Clears the recorded dialogs so the next wait sees only a dialog raised on the email-link
        // path.
        ShadowDialog.reset();
        sendLink(prices);
        app.runUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(prices.getString(R.string.some_api_error), errorText());
    }

    private void openPlans(int planId) {
        app.signIn();
        app.start();
        // Waits for the app's own plan load so the grid has data when it opens.
        app.runUntil("plans loaded", () -> app.sent("lormelor.Broadcast.PlansUpdated"));
        Intent intent = new Intent(app.context, PlansActivity.class).putExtra("plan_id", planId);
        plans = Robolectric.buildActivity(PlansActivity.class, intent).setup().get();
        grid = (PlansGridFragment) plans.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A non-null card(2) means Premium's card is bound and can be clicked or inspected.
        app.runUntil("plan cards", () -> grid.getRowViewHolder(0) != null && card(2) != null);
    }

    /** Premium's prices, as the grid opens them. */
    private PlanPriceSelectionActivity openPrices() {
        openPlans(4);
        card(2).performClick();
        // Peeks rather than takes, leaving the intent queued for the test that later returns a
        // result to plans.
        Intent intent = shadowOf(plans).peekNextStartedActivity();
        PlanPriceSelectionActivity prices = Robolectric.buildActivity(PlanPriceSelectionActivity.class, intent).setup().get();
        app.runUntil("prices", () -> row(prices, 421) != null);
        return prices;
    }

    /** The checkout options of Premium's web price. */
    private PlanPriceSelectionActivity checkout() {
        PlanPriceSelectionActivity prices = openPrices();
        row(prices, 411).performClick();
        // Also waits for action 2 to be bound, so callers can click it at once.
        app.runUntil("checkout options", () -> step(prices) instanceof CheckoutOptionsFragment && row(prices, 2) != null);
        return prices;
    }

    /** Types into the email field and confirms it, as the keyboard does. */
    private void enterEmail(PlanPriceSelectionActivity prices, String email) {
        View field = row(prices, 1);
        // Clicking the row starts editing its description field, which is where the address is
        // typed.
        field.performClick();
        TextView text = field.findViewById(R.id.guidedactions_item_description);
        text.setText(email);
        // The next action ends editing as the keyboard would, which is what triggers validation of
        // the address.
        text.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        app.settle();
    }

    /** From the prices, asks for Premium's web payment link to be sent to an address. */
    private void sendLink(PlanPriceSelectionActivity prices) {
        row(prices, 411).performClick();
        app.runUntil("checkout options", () -> step(prices) instanceof CheckoutOptionsFragment && row(prices, 2) != null);
        row(prices, 2).performClick();
        app.runUntil("email", () -> step(prices) instanceof PaymentEmailFragment && row(prices, 1) != null);
        enterEmail(prices, "buyer@example.com");
        row(prices, 2).performClick();
        // Commits without idling the looper, so callers can act before the link request's reply
        // arrives.
        prices.getSupportFragmentManager().executePendingTransactions();
    }

    private static String errorText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private void key(int code) {
        ViewRootImpl window = plans.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Half a second lets focus changes and their scheduled work run.
        idle(500);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private Plan item(int position) {
        // The grid has a single row whose adapter holds the Plan objects in display order.
        return (Plan) ((ArrayObjectAdapter) ((ListRow) grid.getAdapter().get(0)).getAdapter()).get(position);
    }

    private PlanCardView card(int position) {
        RecyclerView.ViewHolder item = ((ListRowPresenter.ViewHolder) grid.getRowViewHolder(0)).getGridView()
                .findViewHolderForAdapterPosition(position);
        // Null when the grid has not bound that position yet.
        return item == null ? null : (PlanCardView) ((ItemBridgeAdapter.ViewHolder) item).getViewHolder().view;
    }

    private static GuidedStepSupportFragment step(FragmentActivity activity) {
        // Null when no guided step is shown.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private static View row(FragmentActivity activity, long actionId) {
        GuidedStepSupportFragment step = step(activity);
        // A missing step or action id gives -1 and so null; the item view itself may also be null
        // while the row is unbound.
        int position = step == null ? -1 : step.findActionPositionById(actionId);
        return position < 0 ? null : step.getActionItemView(position);
    }
}
