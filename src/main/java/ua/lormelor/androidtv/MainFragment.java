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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.b_2;
import androidx.leanback.app.f_2;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.b0_2;
import androidx.leanback.widget.f1_2;
import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.k1_2;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.p0_2;
import androidx.leanback.widget.w0_2;

import app.channels.ChannelRepository;
import app.channels.IspManager;
import app.channels.PlanRepository;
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
public class MainFragment extends f_2 {
    public static final Long PROFILE_ROW_ID = 100003L;
    public static final Long SEARCH_ROW_ID = 100004L;

    private ImageView topLogo;

    private b_2 backgroundManager;
    private ImageView backgroundImage;
    private View backgroundContainer;
    private ChannelCardView selectedCard;
    private int plansRowIndex = -1;

    @Override
    public View B0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.B0(inflater, container, savedInstanceState);

        if (v != null) {
            v.setBackgroundResource(R.color.colorBackground);
            v.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        }

        if (v instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) v;
            ConstraintLayout backImg = (ConstraintLayout) inflater.inflate(R.layout.main_fragment_backround_image, null, false);
            backgroundContainer = backImg.findViewById(R.id.container);
            backgroundImage = backImg.findViewById(R.id.imageView);
            // Index 0 puts the background image first in drawing order, behind the browse content.
            frame.addView(backImg, 0);
        }

        H2(new n_2() {
            @Override
            public void a(boolean startTransition) {
                super.a(startTransition);
                // transitionRunning is true between the a and b callbacks.
                transitionRunning = true;
            }

            @Override
            public void b(boolean startTransition) {
                super.b(startTransition);
                transitionRunning = false;
            }
        });

        return v;
    }

    @Override
    public void N0() {
        super.N0();
        // Assumes S0 has registered the receiver first.
        t().unregisterReceiver(receiver);
    }

    @Override
    public void S0() {
        super.S0();
        DebugLog.a("onResume");
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("lormelor.Broadcast.IspHasChanged");
        broadcastFilter.addAction("lormelor.Broadcast.UserChanged");
        broadcastFilter.addAction(Intent.ACTION_TIME_TICK);
        broadcastFilter.addAction("lormelor.Broadcast.ChannelsUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.TopChannelsUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.LiteProgramUpdated");
        broadcastFilter.addAction("lormelor.Broadcast.ChannelAddedToFavorites");
        broadcastFilter.addAction("lormelor.Broadcast.ChannelRemovedFromFavorites");
        // Registered here and unregistered in N0. The two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        t().registerReceiver(receiver, broadcastFilter);

        updateBranding();

        if (rowsAdapter == null)
            initRows();
        else {
            ArrayList<ChannelCategory> updatedCategories = getCategories();
            if (categories != null && updatedCategories != null) {
                try {
                    // Rows are rebuilt only when the number of categories changes. Same-size
                    // changes, such as renamed or reordered categories, keep the current rows.
                    if (categories.size() != updatedCategories.size())
                        initRows();
                } catch (Exception e) {
                    //
                }
            }
        }

        configureGrid();
    }

    // Custom title view holding the operator logo
    @Override
    public View V1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View title = inflater.inflate(R.layout.main_title, container, false);
        topLogo = title.findViewById(R.id.top_logo);
        return title;
    }

    public void openPlans(int plansIndex) {
        DebugLog.a("openPlans planIdx %s", plansRowIndex);
        // -1 means no plans row is known, so nothing happens.
        if (plansRowIndex < 0)
            return;
        S2(plansRowIndex, false);
        // If the current fragment is still not a PlansGridFragment when the delay ends,
        // selectRowAndFocus requests no focus.
        new Handler().postDelayed(() -> selectRowAndFocus(plansIndex), 500);
    }

    @Override
    public void x0(Bundle savedInstanceState) {
        super.x0(savedInstanceState);
        DebugLog.a("onCreate: "+(savedInstanceState==null));
        G2(androidx.core.content.a_2.c(t(), R.color.sideMenuBackground));
        L2(1);
        M2(true);
        if (backgroundManager == null) {
            backgroundManager = b_2.i(t());
        }
        if (!backgroundManager.l())
            backgroundManager.a(t().getWindow());
        s2().b(w0_2.class, new RowFragmentFactory(backgroundManager));
    }

    private void buildRows() {
        rowsAdapter.v();
        // Categories are re-read each build, so the index offsets in restoreSelectedRow follow the
        // sorted order set here.
        categories = getCategories();
        if (categories != null) {
            // Ascending by getOrder. Collections.sort is stable, so categories with equal order
            // keep the repository's order.
            Collections.sort(categories, new Comparator<ChannelCategory>() {
                @Override
                public int compare(final ChannelCategory object1, final ChannelCategory object2) {
                    return object1.getOrder() < object2.getOrder() ? -1 : object1.getOrder() == object2.getOrder() ? 0 : 1;
                }
            });
            //Row Profile
            b0_2 profileHeader = new b0_2(PROFILE_ROW_ID, a0(R.string.profile));
            w0_2 profileRow = new w0_2(profileHeader);
            rowsAdapter.t(profileRow);
            //Row Search
            b0_2 searchHeader = new b0_2(SEARCH_ROW_ID, a0(R.string.search));
            w0_2 searchRow = new w0_2(searchHeader);
            rowsAdapter.t(searchRow);

            for (ChannelCategory category : categories) {
                b0_2 header = new b0_2(category.getId(), category.getName());
                w0_2 row = new w0_2(header);
                rowsAdapter.t(row);
            }

            restoreSelectedRow();
        }
    }

    private void initRows() {
        if (rowsAdapter == null) {
            DebugLog.a("loadData");
            androidx.leanback.widget.b_2 rowPresenter = new androidx.leanback.widget.b_2(new m0_2());
            rowsAdapter = rowPresenter;
            F2(rowPresenter);
        }
        buildRows();
    }

    private void updateBackground(String url) {
        if (backgroundContainer != null) {
            if (backgroundImage != null && url != null) {
                com.bumptech.glide.h_2 builder = (com.bumptech.glide.h_2) com.bumptech.glide.c_2.v(this)
                        .s(url)
                        .J0(GlideSizeUtils.h(400))
                        .c();
                builder.C0(backgroundImage);
                backgroundContainer.setVisibility(View.VISIBLE);
            } else {
                backgroundContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = this::onGlobalFocusChanged;

    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus instanceof TopProgramCardView) {
            TopBanner program = ((TopProgramCardView) newFocus).getProgram();
            if (program != null) {
                // Type 2 items and items tied to a channel use the banner. All others use the
                // image.
                if (program.getType() == 2 || program.getChannelId() > 0) {
                    updateBackground(program.getBanner());
                } else {
                    updateBackground(program.getImage());
                }
            } else {
                // Focus without a program, or on any other view, hides the background container.
                updateBackground(null);
            }
        } else {
            updateBackground(null);
        }

        // The previous card is cleared before the new one is marked, so at most one
        // ChannelCardView is selected.
        if (selectedCard != null) {
            selectedCard.setIsSelected(false);
        }

        if (newFocus instanceof ChannelCardView) {
            ChannelCardView channelCardView = (ChannelCardView) newFocus;
            channelCardView.setIsSelected(true);
            selectedCard = channelCardView;
        } else selectedCard = null;
    }

    public boolean transitionRunning = false;

    protected ArrayList<ChannelCategory> getCategories() {
        // Copied into a new list so the sort and the favorites removal below do not change the
        // repository's own list.
        ArrayList<ChannelCategory> channelCategories = ChannelRepository.getCategories() == null ? null : new ArrayList<>(ChannelRepository.getCategories());
        if (channelCategories != null && t() != null) {
            // The favorites category is dropped only when there are no favorite channels. Only its
            // first match is removed.
            if (ChannelRepository.getFavoriteChannels() == null
                    || ChannelRepository.getFavoriteChannels().size() < 1) {

                //remove favorites channelCategory if user has no favotite channels
                for (Iterator<ChannelCategory> iterator = channelCategories.iterator(); iterator.hasNext(); ) {
                    ChannelCategory category = iterator.next();
                    if (category.getId() == ChannelRepository.getFavoriteCategory(t()).getId()) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        return channelCategories;
    }

    public void restoreSelectedRow() {
        if (t() != null && t() instanceof MainActivity) {

            MainActivity activity = (MainActivity) t();
            if (activity.isPlansStartup()) {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(t());
                // 0 is the default when nothing is saved, so 0 means no remembered category and
                // nothing is selected.
                long categoryId = mPrefs.getLong("ua.lormelor.androidtv.last_channel_category_id", 0);
                if (categoryId != 0) {
                    ChannelCategory category = ChannelRepository.getCategoryById(categoryId);
                    p0_2 rows = p2();
                    if (category != null && rows != null) {
                        int index = 0;
                        for (ChannelCategory c : categories) {
                            if (categoryId == c.getId()) {
                                // Rows 0 and 1 are the profile and search rows, so category rows
                                // start at 2. Example: a saved category at sorted position 3 lands
                                // on row 5.
                                S2(index + 2, false);
                                break; //break when find
                            }
                            index++;
                        }
                    }
                }
            } else
                S2(2, false);
        }
    }

    private void selectRowAndFocus(int planId) {
        PlanRepository.findPlanById(planId);
        Fragment fragment = t2();
        if (fragment instanceof PlansGridFragment)
            ((PlansGridFragment) fragment).z1().requestFocus();
    }

    public void applyDefaultBranding() {
        G2(androidx.core.content.a_2.c(t(), R.color.colorPrimary));
        topLogo.setImageResource(R.drawable.ic_logo_tv_title_white);
    }

    private void updateBranding() {
        UserInterface userInterface = IspManager.getCurrentUi();

        if (userInterface != null) {
            int primaryColor = androidx.core.content.a_2.c(t(), R.color.colorPrimary);

            String color = userInterface.getPrimaryColor();
            if (color != null && !color.isEmpty()) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                // Null or empty keeps colorPrimary.
                primaryColor = Color.parseColor(color);
            }

            G2(primaryColor);

            String logoUrl = userInterface.getLogo();

            // "DEFAULT_LOGO" selects the bundled logo instead of loading a URL.
            if (logoUrl == null || logoUrl.equals("DEFAULT_LOGO")) {
                topLogo.setImageResource(R.drawable.ic_logo_tv_title_white);
            } else {
                com.bumptech.glide.c_2.v(this).s(logoUrl)
                        .C0(topLogo);
            }
        } else {
            applyDefaultBranding();
        }
    }

    private void configureGrid() {
        VerticalGridView grid = q2().W1();
        if (grid == null) {
            // Retries every 500 ms until the grid exists, with no retry limit.
            new Handler().postDelayed(() -> configureGrid(), 500);
            return;
        }

        int padding = AppUtils.b(y1(), 24);
        grid.setPadding(padding, 0, padding, 0);
        grid.setVerticalSpacing(AppUtils.b(y1(), 4));
        androidx.leanback.widget.e_2 gridPresenter = q2().W1();
        gridPresenter.setWindowAlignmentOffset((int) U().getDimension(R.dimen.header_top_alligment));
        // -1 disables the percent offset, so only the fixed dimension offset above positions the
        // focused row.
        gridPresenter.setWindowAlignmentOffsetPercent(-1.0F);
        // 1 is leanback's low-edge window alignment.
        gridPresenter.setWindowAlignment(1);
        if (q2().c0() != null) {
            q2().c0().setPadding(0, 0, 0, 0);
            new TextView(y1()).setBackgroundColor(Color.GREEN);
        }
        androidx.leanback.widget.q_2.e(q2().T1(), false);
        q2().e2(new g1_2() {
            @Override
            public f1_2 a(Object item) {
                return new HeaderPresenter(y1());
            }
        });
    }

    private androidx.leanback.widget.b_2 rowsAdapter;
    ArrayList<ChannelCategory> categories;

    private class RowFragmentFactory extends f_2.p_2 {
        private final b_2 backgroundManager;

        RowFragmentFactory(b_2 backgroundManager) {
            this.backgroundManager = backgroundManager;
        }

        @Override
        public Fragment a(Object row) {
            // Create a fragment based on row Id
            k1_2 listRow = (k1_2) row;
            if (backgroundManager.l())
                backgroundManager.u(null);
            showLogo();
            // Fixed ids 100001 to 100004 are checked before the category lookup, so a category
            // with one of these ids never gets its own fragment.
            if (listRow.a().c() == PROFILE_ROW_ID)
                return new SettingsMenuFragment();
            else if (listRow.a().c() == SEARCH_ROW_ID)
                return new SearchFragment();
            else if (listRow.a().c() == 100001L)
                return new SettingsMenuFragment();
            else if (listRow.a().c() == 100002L)
                return new PlansGridFragment();
            else {
                ChannelCategory channelCategory = ChannelRepository.getCategoryById(listRow.a().c());
                // A row id that is neither fixed nor a known category throws instead of showing an
                // empty row.
                if (channelCategory == null)
                    throw new IllegalArgumentException(
                            String.format("Invalid row %s", row));
                return ChannelCategoryFragment.newInstance(channelCategory.getId());
            }
        }
    }

    public void showLogo() {
        topLogo.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "lormelor.Broadcast.IspHasChanged": {
                        DebugLog.a("ISP_HAS_CHANGED");
                        updateBranding();
                    }
                    break;
                    case "lormelor.Broadcast.ChannelsUpdated":
                        DebugLog.a("CHANNELS_UPDATED");
                        // Channel and user changes rebuild every row. An ISP change only refreshes
                        // branding.
                        R2(0);
                        initRows();
                        break;
                    case "lormelor.Broadcast.UserChanged":
                        DebugLog.a("USER_CHANGED");
                        R2(0);
                        initRows();
                        break;
                    default:
                        break;
                }

            }
        }
    };

}
