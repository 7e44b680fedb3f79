/*
 * Builds a Leanback browse screen whose headers are a profile row, a search row and one row per
 * channel category, with a fragment created for whichever row is selected. onCreate wires the
 * background manager and the row fragment factory; onResume registers a broadcast receiver,
 * applies branding, builds or rebuilds the rows and styles the header grid. The receiver and
 * onResume both funnel into initRows, which rebuilds the row list from ChannelRepository and then
 * restores the selected row. A global focus listener swaps the backdrop image for focused program
 * cards and keeps a single ChannelCardView marked as selected.
 */
package ua.lormelor.androidtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;

import com.bumptech.glide.Glide;

import app.channels.ChannelRepository;
import app.channels.IspManager;
import app.connection.AppUtils;
import app.tv.cards.HeaderPresenter;
import app.tv.cards.TopProgramCardView;

import images.GlideSizeUtils;

import logging.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PlansGridFragment;
import ua.lormelor.androidtv.settings.SearchFragment;
import ua.lormelor.androidtv.settings.SettingsMenuFragment;
import ua.lormelor.androidtv.widget.ChannelCardView;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.TopBanner;
import ua.lormelor.common.models.UserInterface;

/**
 * Browse screen with profile, search and channel category rows.
 */
public class MainFragment extends BrowseSupportFragment {
    /**
     * Header ids for the two fixed rows that buildRows always adds first; RowFragmentFactory maps
     * them to the settings menu and search fragments.
     */
    public static final Long PROFILE_ROW_ID = 100003L;
    public static final Long SEARCH_ROW_ID = 100004L;

    /**
     * Set in onInflateTitleView; updateBranding, applyDefaultBranding and showLogo dereference it,
     * so they need the title view inflated first.
     */
    private ImageView topLogo;

    private BackgroundManager backgroundManager;
    /**
     * These two views are set only when the root view is a FrameLayout; otherwise they stay null
     * and updateBackground changes nothing.
     */
    private ImageView backgroundImage;
    private View backgroundContainer;
    /**
     * Last focused channel card, kept so its selected state can be cleared when focus moves
     * elsewhere.
     */
    private ChannelCardView selectedCard;
    /**
     * openPlans does nothing while this is negative.
     */
    private int plansRowIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            v.setBackgroundResource(R.color.colorBackground);
            v.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        }

        // The backdrop layout goes in at child index 0, so it is drawn beneath the browse headers
        // and rows.
        if (v instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) v;
            ConstraintLayout backImg = (ConstraintLayout) inflater.inflate(R.layout.main_fragment_backround_image, null, false);
            backgroundContainer = backImg.findViewById(R.id.container);
            backgroundImage = backImg.findViewById(R.id.imageView);
            frame.addView(backImg, 0);
        }

        // Keeps transitionRunning in step with the headers show and hide animation.
        setBrowseTransitionListener(new BrowseTransitionListener() {
            @Override
            public void onHeadersTransitionStart(boolean startTransition) {
                super.onHeadersTransitionStart(startTransition);
                // transitionRunning is true between the start and stop callbacks.
                transitionRunning = true;
            }

            @Override
            public void onHeadersTransitionStop(boolean startTransition) {
                super.onHeadersTransitionStop(startTransition);
                transitionRunning = false;
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume has registered the receiver first.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("lormelor.Broadcast.IspHasChanged");
        broadcastFilter.addAction("lormelor.Broadcast.UserChanged");
        broadcastFilter.addAction(Intent.ACTION_TIME_TICK);
        broadcastFilter.addAction("lormelor.Broadcast.ChannelsUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.TopChannelsUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.TopCategoryUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.LiteProgramUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.ChannelAddedToFavorites");
        broadcastFilter.addAction("lormelor.Broadcast.ChannelRemovedFromFavorites");
        // Registered here and unregistered in onPause. The two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        AppUtils.registerReceiver(getActivity(), receiver, broadcastFilter);

        // Branding is reapplied on every resume, so a UI change made while paused shows up here.
        updateBranding();

        // The first resume creates the adapter; later resumes rebuild only when the category count
        // changed, e.g. 6 stored and 7 now rebuilds, while 6 and 6 keeps the rows even if their
        // contents differ. Any exception from the comparison is ignored.
        if (rowsAdapter == null)
            initRows();
        else {
            ArrayList<ChannelCategory> updatedCategories = getCategories();
            if (categories != null && updatedCategories != null) {
                try {
                    if (categories.size() != updatedCategories.size())
                        initRows();
                } catch (Exception e) {
                    //
                }
            }
        }

        // Runs on every resume because the headers grid may not exist yet; configureGrid retries
        // until it does.
        configureGrid();
    }

    // Custom title view holding the operator logo
    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View title = inflater.inflate(R.layout.main_title, container, false);
        topLogo = title.findViewById(R.id.top_logo);
        return title;
    }

    /**
     * Jumps without animation to the plans row, then 500 ms later moves focus into the plans grid
     * if that is the main fragment at that moment. The planId argument is passed on but not read
     * by selectRowAndFocus.
     */
    public void openPlans(int planId) {
        DebugLog.log("openPlans planIdx %s", plansRowIndex);
        if (plansRowIndex < 0)
            return;
        setSelectedPosition(plansRowIndex, false);
        new Handler().postDelayed(() -> selectRowAndFocus(planId), 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("onCreate: "+(savedInstanceState==null));
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.sideMenuBackground));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        // BackgroundManager.attach throws if the window already has a manager attached, hence the
        // isAttached check.
        if (backgroundManager == null) {
            backgroundManager = BackgroundManager.getInstance(getActivity());
        }
        if (!backgroundManager.isAttached())
            backgroundManager.attach(getActivity().getWindow());
        // Every PageRow header gets its content fragment from RowFragmentFactory when selected.
        getMainFragmentRegistry().registerFragment(PageRow.class, new RowFragmentFactory(backgroundManager));
    }

    /**
     * Clears the adapter and refills it in a fixed layout: profile at position 0, search at 1,
     * then the sorted categories from 2. When getCategories returns null the adapter is left
     * empty.
     */
    private void buildRows() {
        rowsAdapter.clear();
        categories = getCategories();
        if (categories != null) {
            // Ascending by getOrder, e.g. orders 3, 1, 2 become 1, 2, 3; Collections.sort is
            // stable, so equal orders keep their repository order.
            Collections.sort(categories, new Comparator<ChannelCategory>() {
                @Override
                public int compare(final ChannelCategory object1, final ChannelCategory object2) {
                    return object1.getOrder() < object2.getOrder() ? -1 : object1.getOrder() == object2.getOrder() ? 0 : 1;
                }
            });
            //Row Profile
            HeaderItem profileHeader = new HeaderItem(PROFILE_ROW_ID, getString(R.string.profile));
            PageRow profileRow = new PageRow(profileHeader);
            rowsAdapter.add(profileRow);
            //Row Search
            HeaderItem searchHeader = new HeaderItem(SEARCH_ROW_ID, getString(R.string.search));
            PageRow searchRow = new PageRow(searchHeader);
            rowsAdapter.add(searchRow);

            for (ChannelCategory category : categories) {
                HeaderItem header = new HeaderItem(category.getId(), category.getName());
                PageRow row = new PageRow(header);
                rowsAdapter.add(row);
            }

            // Must run after categories is assigned above, since restoreSelectedRow searches that
            // sorted list.
            restoreSelectedRow();
        }
    }

    /**
     * Creates and installs the adapter only once; later calls reuse it and just rebuild the rows.
     */
    private void initRows() {
        if (rowsAdapter == null) {
            DebugLog.log("loadData");
            rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            setAdapter(rowsAdapter);
        }
        buildRows();
    }

    /**
     * A null URL, or a missing image view, hides the backdrop; INVISIBLE keeps its layout space.
     * Otherwise the image is loaded with a 400 ms cross-fade and center crop.
     */
    private void updateBackground(String url) {
        if (backgroundContainer != null) {
            if (backgroundImage != null && url != null) {
                Glide.with(this)
                        .load(url)
                        .transition(GlideSizeUtils.crossFade(400))
                        .centerCrop()
                        .into(backgroundImage);
                backgroundContainer.setVisibility(View.VISIBLE);
            } else {
                backgroundContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = this::onGlobalFocusChanged;

    /**
     * Called for every focus change in the view tree. Only a TopProgramCardView with a program
     * shows a backdrop; any other newly focused view hides it.
     */
    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus instanceof TopProgramCardView) {
            TopBanner program = ((TopProgramCardView) newFocus).getProgram();
            if (program != null) {
                // Type 2 or a positive channel id selects the banner URL; any other program uses
                // its image URL.
                if (program.getType() == 2 || program.getChannelId() > 0) {
                    updateBackground(program.getBanner());
                } else {
                    updateBackground(program.getImage());
                }
            } else {
                updateBackground(null);
            }
        } else {
            updateBackground(null);
        }

        // The previous card is cleared before the new one is set, so at most one ChannelCardView
        // is marked selected at a time.
        if (selectedCard != null) {
            selectedCard.setIsSelected(false);
        }

        if (newFocus instanceof ChannelCardView) {
            ChannelCardView channelCardView = (ChannelCardView) newFocus;
            channelCardView.setIsSelected(true);
            selectedCard = channelCardView;
        } else selectedCard = null;
    }

    /**
     * Public so code outside this class can check whether the headers animation is in progress.
     */
    public boolean transitionRunning = false;

    /**
     * Returns a copy of the repository's categories, so removing from it leaves the repository
     * list untouched. With no favorite channels (null or empty list) the favorites category is
     * dropped; when the fragment has no activity nothing is removed. Returns null when the
     * repository has no categories.
     */
    protected ArrayList<ChannelCategory> getCategories() {
        ArrayList<ChannelCategory> channelCategories = ChannelRepository.getCategories() == null ? null : new ArrayList<>(ChannelRepository.getCategories());
        if (channelCategories != null && getActivity() != null) {
            if (ChannelRepository.getFavoriteChannels() == null
                    || ChannelRepository.getFavoriteChannels().size() < 1) {

                //remove favorites channelCategory if user has no favotite channels
                for (Iterator<ChannelCategory> iterator = channelCategories.iterator(); iterator.hasNext(); ) {
                    ChannelCategory category = iterator.next();
                    // Stops at the first match, so only one category with the favorites id is
                    // removed.
                    if (category.getId() == ChannelRepository.getFavoriteCategory(getActivity()).getId()) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        return channelCategories;
    }

    /**
     * Only acts inside MainActivity. On a plans startup it selects the row of the saved category
     * id, if that id is nonzero, known to the repository and present in categories; otherwise it
     * selects position 2, the first category row.
     */
    public void restoreSelectedRow() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {

            MainActivity activity = (MainActivity) getActivity();
            if (activity.isPlansStartup()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                long categoryId = prefs.getLong("ua.lormelor.androidtv.last_channel_category_id", 0);
                if (categoryId != 0) {
                    ChannelCategory category = ChannelRepository.getCategoryById(categoryId);
                    ObjectAdapter rows = getAdapter();
                    if (category != null && rows != null) {
                        int index = 0;
                        for (ChannelCategory c : categories) {
                            if (categoryId == c.getId()) {
                                // The offset of 2 skips the profile and search rows, e.g. a saved
                                // id matching the second sorted category (index 1) selects
                                // position 3.
                                setSelectedPosition(index + 2, false);
                                break; //break when find
                            }
                            index++;
                        }
                    }
                }
            } else
                setSelectedPosition(2, false);
        }
    }

    /**
     * Focuses the plans grid's root view only when the current main fragment is a
     * PlansGridFragment.
     */
    private void selectRowAndFocus(int planId) {
        Fragment fragment = getMainFragment();
        if (fragment instanceof PlansGridFragment)
            ((PlansGridFragment) fragment).requireView().requestFocus();
    }

    /**
     * Resets brand color and logo to the app's built-in resources.
     */
    public void applyDefaultBranding() {
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        topLogo.setImageResource(R.drawable.ic_logo_tv_title_white);
    }

    /**
     * Reads the current UI settings from IspManager; without them the default branding is applied.
     */
    private void updateBranding() {
        UserInterface userInterface = IspManager.getCurrentUi();

        if (userInterface != null) {
            int primaryColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary);

            String color = userInterface.getPrimaryColor();
            if (color != null && !color.isEmpty()) {
                // Null, empty or a string Color.parseColor cannot parse keeps colorPrimary.
                try {
                    primaryColor = Color.parseColor(color);
                } catch (IllegalArgumentException ignored) {
                }
            }

            setBrandColor(primaryColor);

            String logoUrl = userInterface.getLogo();

            // A null logo URL or the literal DEFAULT_LOGO uses the bundled drawable; any other
            // value is loaded by Glide into the title logo.
            if (logoUrl == null || logoUrl.equals("DEFAULT_LOGO")) {
                topLogo.setImageResource(R.drawable.ic_logo_tv_title_white);
            } else {
                Glide.with(this).load(logoUrl)
                        .into(topLogo);
            }
        } else {
            applyDefaultBranding();
        }
    }

    /**
     * Styles the headers grid: 24 dp side padding, 4 dp spacing between headers, and a fixed
     * offset from the low edge instead of a percentage alignment.
     */
    private void configureGrid() {
        VerticalGridView grid = getHeadersSupportFragment().getVerticalGridView();
        if (grid == null) {
            // The grid is null until the headers fragment has built its views; this retries every
            // 500 ms until it exists.
            new Handler().postDelayed(() -> configureGrid(), 500);
            return;
        }

        int padding = AppUtils.dpToPx(requireContext(), 24);
        grid.setPadding(padding, 0, padding, 0);
        grid.setVerticalSpacing(AppUtils.dpToPx(requireContext(), 4));
        grid.setWindowAlignmentOffset((int) getResources().getDimension(R.dimen.header_top_alligment));
        grid.setWindowAlignmentOffsetPercent(BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        grid.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        if (getHeadersSupportFragment().getView() != null) {
            getHeadersSupportFragment().getView().setPadding(0, 0, 0, 0);
        }
        FocusHighlightHelper.setupHeaderItemFocusHighlight(getHeadersSupportFragment().getBridgeAdapter(), false);
        // Each header item gets a new HeaderPresenter regardless of the item passed in.
        getHeadersSupportFragment().setPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return new HeaderPresenter(requireContext());
            }
        });
    }

    /**
     * Null until the first initRows call; onResume uses that null to decide whether rows were ever
     * built.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * The sorted, favorites-filtered list last used by buildRows; positions in it are row
     * positions minus 2.
     */
    ArrayList<ChannelCategory> categories;

    /**
     * Builds the content fragment for a selected header row, keyed on the header id.
     */
    private class RowFragmentFactory extends BrowseSupportFragment.FragmentFactory {
        private final BackgroundManager backgroundManager;

        RowFragmentFactory(BackgroundManager backgroundManager) {
            this.backgroundManager = backgroundManager;
        }

        @Override
        public Fragment createFragment(Object row) {
            // Create a fragment based on row Id
            Row listRow = (Row) row;
            // Each row change clears the window background and shows the title logo before the
            // fragment is returned.
            if (backgroundManager.isAttached())
                backgroundManager.setDrawable(null);
            showLogo();
            // Fixed ids 100001 to 100004 are checked before the category lookup; top categories'
            // ids start at 200000, clear of them.
            if (listRow.getHeaderItem().getId() == PROFILE_ROW_ID)
                return new SettingsMenuFragment();
            else if (listRow.getHeaderItem().getId() == SEARCH_ROW_ID)
                return new SearchFragment();
            else if (listRow.getHeaderItem().getId() == 100001L)
                return new SettingsMenuFragment();
            else if (listRow.getHeaderItem().getId() == 100002L)
                return new PlansGridFragment();
            else {
                ChannelCategory channelCategory = ChannelRepository.getCategoryById(listRow.getHeaderItem().getId());
                // An id that is neither fixed nor a known category throws IllegalArgumentException
                // with the row in the message.
                if (channelCategory == null)
                    throw new IllegalArgumentException(
                            String.format("Invalid row %s", row));
                return ChannelCategoryFragment.newInstance(channelCategory.getId());
            }
        }
    }

    /**
     * Requires topLogo to be set, as it is after onInflateTitleView.
     */
    public void showLogo() {
        topLogo.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the broadcasts registered in onResume while the fragment is resumed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                // Only ISP, channel, top-category and user changes have cases; every other
                // registered action, such as the time tick, favorites and program updates, falls
                // to default and does nothing.
                switch (action) {
                    case "lormelor.Broadcast.IspHasChanged": {
                        DebugLog.log("ISP_HAS_CHANGED");
                        updateBranding();
                    }
                    break;
                    case "lormelor.Broadcast.ChannelsUpdated":
                    case "lormelor.Broadcast.TopCategoryUpdated":
                        DebugLog.log("CHANNELS_UPDATED");
                        // Channel, top-category and user changes rebuild every row. An ISP change
                        // only refreshes branding.
                        setSelectedPosition(0);
                        initRows();
                        break;
                    case "lormelor.Broadcast.UserChanged":
                        DebugLog.log("USER_CHANGED");
                        setSelectedPosition(0);
                        initRows();
                        break;
                    default:
                        break;
                }

            }
        }
    };

}
