/*
 * Shows the plans from PlanRepository as cards in one horizontal row. A click on a plan that can
 * be bought opens PlanPriceSelectionActivity for it. loadPlans builds the row once and later only
 * swaps its items, keeping planPositions (plan id to card index) in step so selectInitialPlan can
 * focus a card. Every load is deferred through reloadPlans, both at activity creation and on the
 * update broadcast; the receiver is registered in onResume and removed in onPause. A RESULT_OK
 * from price selection goes back out of PlansActivity.
 */
package ua.lormelor.androidtv.plans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.channels.PlanRepository;
import app.connection.AppUtils;
import app.tv.cards.CardRow;
import app.tv.cards.PlanPresenter;
import logging.DebugLog;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.plans.Plan;

/**
 * Grid of plans that reloads when a "lormelor.Broadcast.PlansUpdated" broadcast arrives. It moves
 * focus to the plan named by the "plan_id" intent extra.
 */
public class PlansGridFragment extends RowsSupportFragment {

    /**
     * Outer adapter that holds at most one ListRow. It is created in the constructor so setAdapter
     * has it before any view exists.
     */
    private final ArrayObjectAdapter rowsAdapter;
    /**
     * Null until the first non-empty load; after that, loadPlans reuses its adapter instead of
     * building a new row.
     */
    private ListRow plansRow;
    /**
     * Maps plan id to card index; cleared and rebuilt on each load.
     */
    private SparseIntArray planPositions = new SparseIntArray();
    /**
     * Stays 0 until onActivityCreated reads the "plan_id" extra, where -1 means no extra was
     * passed.
     */
    private int selectedPlanId = 0;

    private FirebaseAnalytics analytics;

    public PlansGridFragment() {
        ListRowPresenter gridPresenter = new ListRowPresenter();
        gridPresenter.setNumRows(1);
        rowsAdapter = new ArrayObjectAdapter(gridPresenter);
        setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            onPlanClicked(itemViewHolder, item, rowViewHolder, row);
        });

        setAdapter(rowsAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10002 is the request code used in onPlanClicked. A successful result backs out of
        // PlansActivity, while under other hosts nothing happens.
        if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            if (activity instanceof PlansActivity) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause. onPause ignores the
        // IllegalArgumentException that unregisterReceiver throws for a receiver that is not
        // registered.
        registerPlansReceiver();
        // The default of 0 here differs from the -1 used in onActivityCreated. This line only logs
        // the value.
        DebugLog.log("plan id %s", getActivity().getIntent().getIntExtra("plan_id", 0));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(plansUpdatedReceiver);

        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void setAlignment(int position) {
        super.setAlignment(position);
        BaseGridView grid = getVerticalGridView();
        if (grid != null) {
            // no edge alignment
            grid.setWindowAlignment(BaseGridView.WINDOW_ALIGN_NO_EDGE);

            if (getActivity() != null) {
                if (getActivity() instanceof PlansActivity) {
                    grid.setWindowAlignmentOffset(AppUtils.dpToPx(getActivity(), 0));
                } else {
                    // Outside PlansActivity the grid's alignment offset is 110 dp, converted to
                    // pixels; inside PlansActivity it is 0.
                    grid.setWindowAlignmentOffset(AppUtils.dpToPx(getActivity(), 110));
                }
            }
        }
    }

    private void registerPlansReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.PlansUpdated");
        AppUtils.registerReceiver(getActivity(), plansUpdatedReceiver, filter);
    }

    private BroadcastReceiver plansUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again here, so only the plans-updated broadcast triggers a
            // reload.
            if (action != null && action.equals("lormelor.Broadcast.PlansUpdated")) {
                reloadPlans();
            }
        }
    };

    private void reloadPlans() {
        if (getActivity() == null) {
            return;
        }

        // loadPlans runs 200 ms later on the looper of the calling thread. Each broadcast posts
        // its own delayed load.
        new Handler().postDelayed(this::loadPlans, 200);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        if (getActivity() != null && getActivity().getIntent() != null) {
            // -1 when the extra is missing, which selectInitialPlan treats as no requested plan.
            selectedPlanId = getActivity().getIntent().getIntExtra("plan_id", -1);
        }

        reloadPlans();
    }

    private void logViewItem(Plan plan) {
        if (plan == null) {
            return;
        }

        if (plan.getName() == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(plan.getId()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, plan.getName());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "plan");

        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    /**
     * Used only for the first load; it fills planPositions from each plan's index in the new
     * adapter.
     */
    private ListRow buildPlansRow(ArrayList<Plan> plans) {
        PlanPresenter presenter = new PlanPresenter(getActivity());
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(presenter);

        planPositions.clear();
        for (Plan plan : plans) {
            rowAdapter.add(plan);
            int position = rowAdapter.indexOf(plan);
            planPositions.put(plan.getId(), position);
        }

        if (getActivity() != null) {
            // The header text comes from a string resource, so it is read only while an activity
            // is attached; otherwise the row has no header.
            HeaderItem headerItem = new HeaderItem(getString(R.string.subscribe_activity_default_title));
            return new CardRow(headerItem, rowAdapter, null);

        } else {
            return new CardRow(null, rowAdapter, null);
        }
    }

    private void onPlanClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Plan) {
            Plan plan = (Plan) item;
            // Clicks on plans that cannot be bought do nothing and log nothing.
            if (plan.isCanBuy()) {
                logViewItem(plan);

                Intent intent = new Intent(getActivity(), PlanPriceSelectionActivity.class);
                intent.putExtra("plan", plan.getId());
                startActivityForResult(intent, 10002);
            }
        }
    }

    private void loadPlans() {
        ArrayList<Plan> plans = PlanRepository.getMainPlans();
        // A null or empty list leaves the current row as it is and changes no selection.
        if (plans != null && plans.size() > 0) {
            if (plansRow != null) {
                ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter) plansRow.getAdapter();
                if (rowAdapter != null) {
                    // setItems with a null diff callback replaces all items. The map is then
                    // rebuilt from list index; for example, plans [id 7, id 3] give 7→0 and 3→1.
                    rowAdapter.setItems(plans, null);
                    planPositions.clear();
                    for (int i = 0; i < plans.size(); i++) {
                        planPositions.put(plans.get(i).getId(), i);
                    }
                }

            } else {
                rowsAdapter.clear();
                plansRow = buildPlansRow(plans);
                rowsAdapter.add(plansRow);
            }

            selectInitialPlan();
        }
    }

    private void selectInitialPlan() {
        if (selectedPlanId == -1) {
            if (planPositions.size() >= 2) {
                // With no requested plan and at least two cards, focus goes to the second card,
                // index 1; with a single card, nothing is selected here.
                setSelectedPosition(0, true, new ListRowPresenter.SelectItemViewHolderTask(1));
            }
            return;
        }

        // An id missing from the map returns SparseIntArray's default of 0. For example, an
        // unknown selectedPlanId 42 gives position 0 and focuses the first card.
        int position = planPositions.get(selectedPlanId);
        DebugLog.log("idx %s", position);
        if (position >= 0) {
            setSelectedPosition(0, true, new ListRowPresenter.SelectItemViewHolderTask(position));
        }
    }
}
