/*
 * Builds the settings screen as a single row of icon cards that depends on the signed-in user from
 * SessionManager. When signed out the row offers login, and when signed in it offers profile,
 * plans, a manage card if the user has subscriptions, and parental controls. Promo code, startup
 * screen, about and clear-data cards follow in both cases. Menu builds are posted 200 ms later
 * from onCreate, from the user-changed broadcast received while resumed, and from onResume when
 * the user's presence or id differs from the last build. Clicks are routed by card id to an
 * activity, or to a confirmation dialog for clear data.
 */
package ua.lormelor.androidtv.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.RowPresenter;

import app.tv.cards.CardData;
import app.tv.cards.CardData.CardType;
import app.tv.cards.CardGroup;
import app.tv.cards.CardRow;
import app.tv.cards.SettingsPresenter;

import logging.DebugLog;
import app.ui.dialogs.AlertDialogBuilder;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PlansActivity;
import ua.lormelor.common.models.User;

import app.channels.IspManager;
import app.channels.SessionManager;
import app.connection.AppUtils;

/**
 * Settings menu built as one row of icon cards. The card ids decide, in onItemClicked(), which screen a click
 * opens.
 */
public class SettingsMenuFragment extends RowsSupportFragment implements BaseOnItemViewClickedListener {

    /**
     * The outer adapter that holds the menu's rows. It is the fragment's adapter from construction
     * onward, so loadMenu only replaces its contents.
     */
    private final ArrayObjectAdapter rowsAdapter;

    /**
     * The user seen by the last loadMenu call. refreshIfUserChanged compares against it to spot a
     * sign-in, a sign-out or an account switch.
     */
    private User currentUser;

    public SettingsMenuFragment() {
        // Cards are shown in a single line per row, without card shadows.
        ListRowPresenter rowPresenter = new ListRowPresenter();
        rowPresenter.setNumRows(1);
        rowPresenter.setShadowEnabled(false);
        rowsAdapter = new ArrayObjectAdapter(rowPresenter);
        setAdapter(rowsAdapter);
    }

    private void refreshIfUserChanged() {
        // todo add avatar and subscriptions to equality comparison logic
        // orverwise avatar or subscriptions changes won't trigger menu reload
        User user = SessionManager.getUser();
        // The three cases are sign-in, sign-out and a different account id. Any other change to
        // the same account, such as a new name, posts no reload here.
        if ((currentUser == null && user != null) ||
                (currentUser != null && user == null) ||
                (currentUser != null && user != null && currentUser.id != user.id)
        ) {
            scheduleMenuReload();
        }
    }

    private ListRow buildRow(CardGroup cardGroup) {
        // Each build makes a new presenter and card adapter, so nothing is shared between reloads.
        final SettingsPresenter cardPresenter = new SettingsPresenter(getActivity());
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(cardPresenter);
        for (CardData card : cardGroup.getItems()) {
            adapter.add(card);
        }
        // The header is null when hidden, and the group built in loadMenu always hides it.
        HeaderItem header = cardGroup.isHeaderVisible() ? new HeaderItem(cardGroup.getTitle()) : null;
        return new CardRow(header, adapter, cardGroup);
    }

    private void onClearDataConfirmed(View button) {
        // Runs from the clear-data dialog's Continue button and hands the reload to IspManager.
        IspManager.reload(requireContext());
    }

    /**
     * Clearing first keeps repeated reloads from stacking duplicate rows. When isAdded() is false the
     * menu stays empty.
     */
    private void loadMenu() {
        rowsAdapter.clear();
        if (isAdded()) {
            CardGroup group = new CardGroup();
            // getString needs an attached fragment, which the isAdded check above ensures.
            group.setTitle(getString(R.string.menu_item_settings));
            group.setHeaderVisible(false);
            {
                User user = SessionManager.getUser();
                // Stored before any card is built, so refreshIfUserChanged compares against the
                // user this menu shows.
                currentUser = user;
                // Card ids are the contract with onItemClicked(). 2001 (login) is used when signed out and
                // 2002 (profile) when signed in.
                if (user == null) {
                    CardData account = new CardData();
                    account.setType(CardType.ICON);
                    account.setId(2001);
                    account.setTitle(getString(R.string.menu_item_login));
                    account.setIconResource(R.drawable.ic_person_outline);
                    group.getItems().add(account);
                } else {
                    CardData account = new CardData();
                    account.setType(CardType.ICON);
                    account.setId(2002);
                    // The avatar URL is set only when present, while the outline icon is always
                    // set as well.
                    if (user.hasAvatar()) {
                        account.setImageUrl(user.avatar);
                    }
                    account.setIconResource(R.drawable.ic_person_outline);
                    // The title falls back from name to phone to email, and then to the generic
                    // profile label.
                    if (user.hasName()) {
                        account.setTitle(user.name);
                    } else if (user.hasPhone()) {
                        account.setTitle(user.phone);
                    } else if (user.hasEmail()) {
                        account.setTitle(user.email);
                    } else {
                        account.setTitle(getString(R.string.profile_title));
                    }
                    account.setSubtitle(null);
                    group.getItems().add(account);

                    {
                        CardData subscriptions = new CardData();
                        subscriptions.setType(CardType.ICON);
                        subscriptions.setId(3005);
                        subscriptions.setTitle(getString(R.string.menu_item_subscriptions));
                        subscriptions.setIconResource(R.drawable.outline_subscriptions_white);
                        group.getItems().add(subscriptions);

                    }

                    // The manage card (3004) appears only when the user has at least one
                    // subscription. A null list and an empty list both leave it out.
                    if (user.getSubscriptions() != null && user.getSubscriptions().size() > 0) {
                        CardData subscriptionsDesc = new CardData();
                        subscriptionsDesc.setType(CardType.ICON);
                        subscriptionsDesc.setId(3004);
                        subscriptionsDesc.setTitle(getString(R.string.menu_item_subscriptions_desc));
                        subscriptionsDesc.setIconResource(R.drawable.ic_manage_subscriptions);
                        group.getItems().add(subscriptionsDesc);
                    }
                    CardData parental = new CardData();
                    parental.setType(CardType.ICON);
                    parental.setId(3007);
                    parental.setTitle(getString(R.string.parent_title));
                    parental.setIconResource(R.drawable.ic_child);
                    group.getItems().add(parental);
                }
            }
            {
                // The promo code card is added for signed-out users too. onItemClicked shows them
                // a sign-in toast instead of opening the screen.
                CardData promocode = new CardData();
                promocode.setType(CardType.ICON);
                promocode.setId(3002);
                promocode.setTitle(getString(R.string.menu_item_use_promocode));
                promocode.setIconResource(R.drawable.baseline_card_giftcard_white);
                group.getItems().add(promocode);
            }
            {
                CardData startup = new CardData();
                startup.setType(CardType.ICON);
                startup.setId(3001);
                startup.setTitle(getString(R.string.menu_item_startup));
                startup.setIconResource(R.drawable.outline_live_tv_white);
                group.getItems().add(startup);
            }
            {
                CardData about = new CardData();
                about.setType(CardType.ICON);
                about.setId(1001);
                about.setTitle(getString(R.string.menu_item_about));
                about.setIconResource(R.drawable.ic_info_outline);
                group.getItems().add(about);
            }
            {
                CardData clearData = new CardData();
                clearData.setType(CardType.ICON);
                clearData.setId(3006);
                clearData.setTitle(getString(R.string.menu_item_clear));
                clearData.setIconResource(R.drawable.ic_refresh);
                group.getItems().add(clearData);
            }
            // All cards go into one row in the order they were added: the account cards first,
            // then promo code, startup, about and clear data.
            rowsAdapter.add(buildRow(group));
        }
        // Tells the host that data is ready even when the menu was left empty.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
    }

    private void scheduleMenuReload() {
        // new Handler() binds to the calling thread's looper, which is the main thread for these
        // lifecycle and receiver callbacks. The 200 ms delay runs loadMenu after the current
        // callback has returned.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        loadMenu();
                    }
                }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(userChangedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lormelor.Broadcast.UserChanged");
        // Registered only while resumed, so broadcasts sent while paused are missed. The identity
        // check below catches a user change made during that time.
        AppUtils.registerReceiver(getActivity(), userChangedReceiver, intentFilter);

        refreshIfUserChanged();
    }

    private BroadcastReceiver userChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "lormelor.Broadcast.UserChanged":
                    DebugLog.log("USER_CHANGED");
                    // Any user-changed broadcast reloads the menu, without the identity check used
                    // in onResume.
                    scheduleMenuReload();
                    break;
            }
        }
    };

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {

        // The cast assumes every item is a CardData, which holds for the rows built by loadMenu.
        CardData card = (CardData) item;
        if (card != null) {
            if (1001 == card.getId()) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            } else if (2001 == card.getId()) {
                startActivity(new Intent(getActivity(), LogInActivity.class));
            } else if (2002 == card.getId()) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
            } else if (3001 == card.getId()) {
                startActivity(new Intent(getActivity(), StartupSelectionActivity.class));
            } else if (3004 == card.getId()) {
                startActivity(new Intent(getActivity(), ManageSubscriptionActivity.class));
            } else if (3005 == card.getId()) {
                startActivity(new Intent(getActivity(), PlansActivity.class));
            } else if (3002 == card.getId()) {
                // The session is read again rather than relying on the built cards, so a sign-out
                // since the last build shows the toast.
                if (SessionManager.getUser() == null) {
                    Toast.makeText(getActivity(), getString(R.string.auth_to_use_promocode_toast), Toast.LENGTH_LONG).show();
                } else {
                    startActivity(new Intent(getActivity(), UsePromoCodeActivity.class));
                }
            } else if (card.getId() == 3006) {
                // Continue runs onClearDataConfirmed, and Cancel is added with no action.
                new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.clear_data_title)
                        .setMessage(R.string.clear_data_message)
                        .addButton(R.string.continue_button, this::onClearDataConfirmed)
                        .addButton(R.string.cancel, null)
                        .show();
            } else if (card.getId() == 3007) {
                startActivity(new Intent(requireContext(), ParentActivity.class));
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment handles its own card clicks.
        setOnItemViewClickedListener(this);
        // When signed in, onResume runs before this posted build sets currentUser, so a second
        // build is posted too. The clear at the start of loadMenu keeps that second build from
        // doubling the row.
        scheduleMenuReload();
    }
}
