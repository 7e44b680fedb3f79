/*
 * Shows one channel category as a Leanback rows grid: an optional header row of top banners
 * followed by rows of five channel cards. refreshRows builds the shared rows adapter, adding the
 * banner row first and then the channel rows, and later calls rebuild it in place. Selection
 * listeners track the selected row and card column, and getSelectedPosition exposes the column to
 * the grid presenter, which is given this fragment. Clicks on banners open a channel, fire a VIEW
 * intent or go through handleDeepLink; clicks on channel cards go to MainActivity.playChannel. A
 * broadcast receiver, live only between onResume and onPause, reloads banners or rows on update
 * broadcasts and minute ticks.
 */
package ua.lormelor.androidtv;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tv.cards.AutoScrollGridPresenter;
import app.tv.cards.ChannelCardPresenter;
import app.tv.cards.GridRowPresenter;
import app.tv.cards.HeaderlessCardRow;
import app.tv.cards.SelectedPositionProvider;
import app.tv.cards.TopProgramPresenter;

import app.connection.AppUtils;

import app.channels.ChannelRepository;
import app.channels.PlanRepository;
import app.channels.TopBannerCache;

import logging.DebugLog;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.playback.VideoPlaybackActivity;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.TopBanner;
import ua.lormelor.common.models.plans.Plan;

public class ChannelCategoryFragment extends RowsSupportFragment implements SelectedPositionProvider {
    /**
     * Created once by refreshRows and then reused; holds the banner row at position 0 when
     * topRowAdded is true, followed by the channel rows.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Created lazily by ensureTopBannersAdapter and kept across refreshes, so the banner row
     * always wraps the same adapter; onTimeTick treats null as "rows never built".
     */
    private ArrayObjectAdapter topBannersAdapter;
    /**
     * Cached flat list of the category's channels; a channel's index maps to row index / 5 and
     * column index % 5.
     */
    private ArrayList<Channel> channels;
    private FirebaseAnalytics analytics;
    private AutoScrollGridPresenter topBannerPresenter;
    /**
     * Card column of the last selected channel, returned by getSelectedPosition; left unchanged
     * when a selection arrives together with a row change.
     */
    private int selectedColumn = 0;
    /**
     * Adapter position of the selected row, counting the banner row when it is present.
     */
    private int selectedRow = 0;
    /**
     * Set by the grid listener when the selected row changes, so the next item selection keeps
     * selectedColumn; cleared on every item selection.
     */
    private boolean rowChanged = false;
    private long categoryId = 0;
    /**
     * True when rowsAdapter position 0 holds the banner row; scrollToChannel and updateTopBanners
     * depend on it to get row positions right.
     */
    private boolean topRowAdded = false;
    /**
     * Runs the startup restore loop from onCreate; onDestroyView removes all of its pending
     * callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Set by loadTopBanners; handleBack uses it to tell whether the first channel row is at
     * position 1 or 0.
     */
    private boolean hasTopBanners = true;

    /**
     * Records the column of a newly selected channel card, but keeps the previous column if the
     * row just changed.
     */
    private void onRowItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder,
                                   Row row) {

        if (item instanceof Channel && !rowChanged) {
            Channel channel = (Channel) item;
            selectedColumn = getColumnIndex(channel);
        }

        rowChanged = false;
    }

    // Column of the channel inside its row of five channels
    private int getColumnIndex(Channel channel) {
        // Loads the channel list on demand if the rows have not cached it yet.
        if (channels == null) {
            channels = getCategoryChannels();
        }

        // With no category or no attached activity the column falls back to 0.
        if (channels == null) {
            return 0;
        }

        // Example: index 7 gives exactRow = 1.4, and 5 * (1.4 - 1) = 2, so column 2. Rounding
        // absorbs floating error such as 1.9999999.
        double exactRow = (double)channels.indexOf(channel)/5;

        // A channel not in the list gives index -1, exactRow -0.2, floor -1 and 5 * 0.8 = 4, so
        // column 4.
        return (int)Math.round(5 * (exactRow - (int)Math.floor(exactRow)));
    }

    /**
     * Banner clicks open a channel, launch a URI or go through in-app deep-link handling; channel
     * card clicks open the channel directly.
     */
    private void onRowItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                 RowPresenter.ViewHolder rowViewHolder,
                                 Row row) {
        DebugLog.log("onItemClicked: %s", item);
        if (item instanceof TopBanner) {
            TopBanner banner = (TopBanner) item;
            // Type 2 banners, and any banner carrying a positive channel id, play that channel; an
            // id the repository does not know does nothing.
            if (banner.getType() == 2 || banner.getChannelId() > 0) {
                Channel channel = ChannelRepository.getChannelById(banner.getChannelId());
                if (channel != null) {
                    openChannel(channel);
                }
            } else {
                // The banner action is parsed as a URI; type 0 hands it to the system, and every
                // other type is routed through handleDeepLink inside the app.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                DebugLog.log("Action %s", banner.getAction());
                intent.setData(Uri.parse(banner.getAction()));
                if (banner.getType() == 0) {
                    try {
                        // If no app can handle the URI, the ActivityNotFoundException is logged
                        // and the click is otherwise ignored.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.error(e);
                    }
                } else {
                    handleDeepLink(intent);
                }
            }

            // Every banner click is tracked, even when the channel lookup found nothing.
            trackBannerSelection(banner);
        } else if (item instanceof Channel) {
            openChannel((Channel) item);
        }
    }

    /**
     * Ensures the banner adapter exists, reloads its contents, and returns a new row wrapping it
     * only when at least one banner is present; null tells callers to leave the row out.
     */
    private ListRow buildTopBannersRow() {
        topBannersAdapter = ensureTopBannersAdapter(new TopProgramPresenter(getActivity()));
        loadTopBanners();

        if (topBannersAdapter != null && topBannersAdapter.size() > 0) {
            return new HeaderlessCardRow(topBannersAdapter, null);
        } else {
            return null;
        }
    }

    private void selectFirstItem() {
        // Selects row 0 and the first card inside it.
        setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(0));
    }

    private ArrayObjectAdapter ensureTopBannersAdapter(TopProgramPresenter presenter) {
        if (topBannersAdapter == null) {
            topBannersAdapter = new ArrayObjectAdapter(presenter);
        }
        return topBannersAdapter;
    }

    /**
     * The category id travels in the arguments bundle and is read back in onCreate, which falls
     * back to 0 when arguments are missing.
     */
    public static ChannelCategoryFragment newInstance(long categoryId) {

        Bundle args = new Bundle();
        args.putLong("categoryId", categoryId);
        ChannelCategoryFragment fragment = new ChannelCategoryFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Requires a full-string match; an invalid pattern or a null text throws a RuntimeException,
     * which is turned into false.
     */
    private static boolean matchesPattern(String text, String pattern) {
        try {
            return text.matches(pattern);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Looks the channel up by its URL name and opens playback of one program; nothing happens if
     * the channel is unknown or the id is not positive.
     */
    private void playChannelProgram(String channelName, int id) {
        Channel channel = ChannelRepository.getChannelByUrl(channelName);
        if (channel != null) {
            if (id > 0) {
                Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                intent.putExtra("VideoPlaybackActivity", channel.getId());
                intent.putExtra("VideoPlaybackActivityProgram", id);
                intent.putExtra("VideoPlaybackActivityCategory", categoryId);
                // Request code 12032 is the one onActivityResult checks for the playback result.
                startActivityForResult(intent, 12032);
            }
        }
    }

    private void playChannelByName(String channelName) {
        Channel channel = ChannelRepository.getChannelByUrl(channelName);
        if (channel != null) {
            openChannel(channel);
        }
    }

    /**
     * Has effect only when the host activity is MainActivity; 0 is passed for the plans root and
     * for plan ids that do not resolve.
     */
    private void selectMainMenuItem(int planId) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openPlans(planId);
        }
    }

    /**
     * Routes by URI host: "play" opens a channel or a program, "plans" opens the plans menu, and
     * any other host plays the channel named by the last path segment.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String host = uri.getHost();
        String path = uri.getPath();

        if (host == null) {
            return;
        }

        if (host.equals("play")) {
            // Two parts mean a channel name; three mean a name plus a program id, where a
            // non-numeric id makes parseInt throw NumberFormatException. Other counts are ignored.
            ArrayList<String> params = AppUtils.parseDeepLink(intent.getDataString());
            if (params.size() == 2) {
                playChannelByName(params.get(1));
            } else if (params.size() == 3) {
                playChannelProgram(params.get(1), Integer.parseInt(params.get(2)));
            }
        } else if (host.equals("plans")) {
            if (path == null) {
                return;
            }

            if (path.equals("/")) {
                selectMainMenuItem(0);
            } else if (path.matches("/(\\d+)(/)?(prices)?/?")) {
                Pattern pattern = Pattern.compile("/(\\d+)(/)?(prices)?/?");
                Matcher matcher = pattern.matcher(path);
                if (matcher.find()) {
                    String planIdText = matcher.group(1);
                    if (planIdText != null) {
                        Plan plan = PlanRepository.findPlanById(Integer.parseInt(planIdText));
                        if (plan != null) {
                            selectMainMenuItem(plan.getId());
                            return;
                        }
                    }
                }
                selectMainMenuItem(0);
            }
        } else {
            // Example: "/live/news" plays the channel whose URL name is "news"; paths under
            // /reset/ are skipped.
            if (path != null && !matchesPattern(path, "/reset/.+")) {
                playChannelByName(new File(path).getName());
            }
        }
    }

    /**
     * Listens for the two app update broadcasts and the system minute tick; nothing is registered
     * if the fragment is detached.
     */
    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lormelor.Broadcast.TopBannersUpdated");
        intentFilter.addAction("lormelor.Broadcast.ChannelsUpdated");
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        if (getActivity() != null) {
            AppUtils.registerReceiver(getActivity(), updateReceiver, intentFilter);
        }
    }

    /**
     * Inserts the banner row at position 0 when banners appear and removes it when they disappear;
     * if the row is already present, loadTopBanners has already updated its adapter in place.
     */
    private void updateTopBanners() {
        ListRow row = buildTopBannersRow();
        if (row != null && !topRowAdded) {
            DebugLog.log("resetupTopPrograms");
            rowsAdapter.add(0, row);
            topRowAdded = true;

            // Posted on a fresh Handler, so onDestroyView's removeCallbacksAndMessages does not cancel it.
            new Handler().postDelayed(this::selectFirstItem, 100);
        } else if (row == null && topRowAdded)  {
            // Position 0 is the banner row whenever topRowAdded is true.
            rowsAdapter.removeItems(0, 1);
            topRowAdded = false;
        }
    }

    /**
     * Moves selection to the channel's row and card; does nothing if the channel is not in the
     * cached list.
     */
    private void scrollToChannel(Channel channel) {
        if (channels != null && channels.indexOf(channel) >= 0) {
            // Example: index 12 gives exactRow = 2.4, so row 2 and column round(0.4 * 5) = 2.
            float exactRow = (float)channels.indexOf(channel) / 5;
            int rowNum = (int) Math.floor(exactRow);
            int rowPos = Math.round((exactRow - rowNum) * 5);

            // The top banners row shifts the channel rows down by one
            if (topRowAdded) {
                rowNum += 1;
            }

            // Updated first so the grid presenter sees the new column when the row is selected.
            selectedColumn = rowPos;

            setSelectedPosition(rowNum, false, new ListRowPresenter.SelectItemViewHolderTask(rowPos));
        }
    }

    /**
     * Requires the host to be MainActivity; the category id goes along so playback knows which
     * category it came from.
     */
    public void openChannel(Channel channel) {
        ((MainActivity)requireActivity()).playChannel(channel, categoryId);
    }

    /**
     * Banner updates touch only the banner row, channel updates rebuild all rows, and minute ticks
     * reload banners.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "lormelor.Broadcast.TopBannersUpdated":
                    DebugLog.log("TOP_BANNERS_UPDATED");
                    updateTopBanners();
                    break;
                case "lormelor.Broadcast.ChannelsUpdated":
                    refreshRows();
                    break;
                case Intent.ACTION_TIME_TICK:
                    onTimeTick();
            }

        }
    };

    // Splits the category channels into rows of five
    private void buildChannelRows() {
        // Refreshes the cached list, so later column and scroll math uses the same order as the
        // rows built here.
        channels = getCategoryChannels();
        ChannelCardPresenter cardPresenter = new ChannelCardPresenter();

        if (channels != null && channels.size() > 0) {
            // Example: 12 channels give ceil(2.4) = 3 rows of 5, 5 and 2 cards. Null entries are
            // skipped, so such a row holds fewer cards.
            for (int i=0; i < Math.ceil((double)channels.size()/5); i++) {

                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);

                for (int j = 0; j < 5; j++) {
                    int n = i*5 + j;
                    if (channels.size() > n) {
                        Channel channel = channels.get(n);
                        if (channel != null) {
                            listRowAdapter.add(channel);
                        }
                    }
                }

                // Rows have no header and are appended after the banner row added just before.
                ListRow row = new ListRow(null, listRowAdapter);
                rowsAdapter.add(row);
            }

        }
    }

    /**
     * The first call builds the presenter selector, mapping banner rows to the auto-scroll
     * presenter and channel rows to the grid presenter; later calls clear and refill the same
     * adapter.
     */
    private void refreshRows() {
        if (rowsAdapter == null) {
            // Created only here, so the rotation calls in onResume and onPause do nothing until
            // the first refresh; onCreate runs that refresh before onResume.
            topBannerPresenter = new AutoScrollGridPresenter();
            GridRowPresenter gridRowPresenter = new GridRowPresenter(this, getActivity());
            ClassPresenterSelector presentersSelector = new ClassPresenterSelector();
            presentersSelector.addClassPresenter(HeaderlessCardRow.class, topBannerPresenter);
            presentersSelector.addClassPresenter(ListRow.class, gridRowPresenter);
            rowsAdapter = new ArrayObjectAdapter(presentersSelector);
        } else {
            rowsAdapter.clear();
        }

        addTopBannersRow();
        buildChannelRows();
        setAdapter(rowsAdapter);
    }

    /**
     * Keeps topRowAdded in step with whether the banner row was added.
     */
    private void addTopBannersRow() {
        ListRow row = buildTopBannersRow();
        if (row != null) {
            rowsAdapter.add(row);
            topRowAdded = true;
        } else {
            topRowAdded = false;
        }
    }

    /**
     * The first refreshRows always creates topBannersAdapter, so the full rebuild only happens if
     * that has not run yet.
     */
    private void onTimeTick() {
        if (topBannersAdapter != null) {
            loadTopBanners();
        } else {
            refreshRows();
        }
    }

    /**
     * Refills the banner adapter only when the banner count changes; for example, 3 cached and 3
     * new banners leave the adapter as it is, while 2 new ones clear it and add both. A null or
     * empty list clears it and sets hasTopBanners to false.
     */
    private void loadTopBanners() {
        if (topBannersAdapter != null) {
            List<TopBanner> topBanners = TopBannerCache.getTopBannerList(
                    ChannelRepository.getCategoryById(categoryId),
                    getActivity()
            );

            if (topBanners != null && topBanners.size() > 0) {
                hasTopBanners = true;
                if (topBanners.size() != topBannersAdapter.size()) {
                    topBannersAdapter.clear();

                    for (TopBanner banner : topBanners) {
                        topBannersAdapter.add(banner);
                    }
                }
            } else {
                hasTopBanners = false;
                topBannersAdapter.clear();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback on this handler, ending the restore loop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Returns true without moving when focus is already on the top row (position 1 or lower with
     * banners, 0 without); otherwise selects the first channel row and returns false. Example:
     * with banners and selectedRow 4, row 1 is selected and false is returned.
     */
    public boolean handleBack() {
        if (selectedRow <= 1 && hasTopBanners || selectedRow <= 0 && !hasTopBanners) {
            return true;
        } else {
            if (hasTopBanners) {
                setSelectedPosition(1);
            } else {
                setSelectedPosition(0);
            }
            return false;
        }
    }

    /**
     * Returns null when the category is unknown or the fragment is detached.
     */
    protected ArrayList<Channel> getCategoryChannels() {
        ChannelCategory category = ChannelRepository.getCategoryById(categoryId);
        if (category != null && getActivity() != null) {
            return ChannelRepository.getCategoryChannels(category, getActivity());
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            // Pairs with registration in onResume, so the receiver and banner rotation run only between
            // onResume and onPause.
            getActivity().unregisterReceiver(updateReceiver);
        }

        if (topBannerPresenter != null) {
            topBannerPresenter.stopRotation();
        }
    }

    /**
     * Runs a tick right away so banner changes made while paused show up at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerUpdateReceiver();

        if (topBannerPresenter != null) {
            topBannerPresenter.startRotation();
        }

        onTimeTick();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseGridView gridView = getVerticalGridView();
        gridView.addOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder itemViewHolder, int position, int subposition) {
                super.onChildViewHolderSelected(parent, itemViewHolder, position, subposition);
                DebugLog.log("onItemSelected2 p:" + position + " sp:" + subposition);
                // Only a real change of row sets rowChanged; reselecting the same row leaves it
                // alone.
                if (position != selectedRow) {
                    rowChanged = true;
                    selectedRow = position;
                }
            }
        });
        gridView.setVerticalSpacing(AppUtils.dpToPx(requireContext(), 12));
    }

    /**
     * Runs once per plans startup: the flag is cleared before lookup, and the last channel id
     * (default 0) is opened only if it belongs to this category.
     */
    public void restoreLastChannel() {
        if (getActivity() != null && getActivity() instanceof  MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity.isPlansStartup()) {
                mainActivity.setPlansStartup(false);

                int channelId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ua.lormelor.androidtv.last_channel_id", 0);
                Channel channel = ChannelRepository.getChannelById(channelId);
                if (channel != null) {
                    ChannelCategory category = ChannelRepository.getCategoryById(categoryId);
                    if (category != null && ChannelRepository.isChannelInCategory(channel, category, getActivity())) {
                        openChannel(channel);
                    }
                }
            }
        }
    }

    /**
     * Analytics is null until onActivityCreated; only type 2 banners get an item id.
     */
    public void trackBannerSelection(TopBanner banner) {
        if (banner != null && analytics != null) {
            Bundle params = new Bundle();
            if (banner.getType() == 2) {
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(banner.getId()));
            }
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, banner.getTitle());
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "top_program");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params);
        }
    }

    @Override
    public void setAlignment(int windowsAlignTop) {
        super.setAlignment(windowsAlignTop);
        BaseGridView gridView = getVerticalGridView();
        if (gridView != null) {
            DebugLog.log("setAlligment");
            // Centers the focused row at a fixed offset instead of snapping to the grid edges.
            gridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_NO_EDGE);
            if (getActivity() != null) {
                gridView.setWindowAlignmentOffset(Math.round(getContext().getResources().getDimension(R.dimen.top_program_igage_card_top)));
            }
        }
    }

    /**
     * Returns the tracked card column, not a row position.
     */
    @Override
    public int getSelectedPosition() {
        return selectedColumn;
    }

    @Override
    public void setExpand(boolean state) {
        // Ignores the requested state and always passes true, so rows stay expanded.
        super.setExpand(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the playback request with result code 1; an unknown channel id gives a null
        // channel and no scrolling.
        if (requestCode == 12032 && resultCode == 1) {
            Channel channel = ChannelRepository.getChannelById(data.getIntExtra("VideoPlaybackActivity", -1));
            ChannelCategory category = ChannelRepository.getCategoryById(categoryId);
            // A rebuild is needed only for the favorites category when its channel count changed
            // during playback, for example 10 before and 11 after; otherwise the current rows are
            // kept and only scrolled.
            if (
                    getActivity()  == null ||
                    category == null || !category.equals(ChannelRepository.getFavoriteCategory(getActivity())) ||
                    getCategoryChannels() == null ||
                    getCategoryChannels().size() == channels.size()
            ) {
                if (channel != null) {
                    scrollToChannel(channel);
                }
            } else {
                refreshRows();
                if (channel != null) {
                    // Delayed 200 ms so the rebuilt rows exist before selection moves to the
                    // channel.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToChannel(channel);
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            categoryId = getArguments().getLong("categoryId", 0);
        } else {
            categoryId = 0;
        }
        // Rows are built here, before the view exists, so the adapter is ready when the grid is
        // created.
        refreshRows();

        setOnItemViewSelectedListener((OnItemViewSelectedListener) this::onRowItemSelected);
        setOnItemViewClickedListener((OnItemViewClickedListener) this::onRowItemClicked);

        // Wait until the app is ready before restoring the last watched channel
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (App.isReady()) {
                    restoreLastChannel();
                } else {
                    // Checks again every second after the first 1200 ms wait until the app reports
                    // ready.
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1200);
    }
}
