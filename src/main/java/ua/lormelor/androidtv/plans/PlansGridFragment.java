package ua.lormelor.androidtv.plans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;

import androidx.leanback.app.k_2;
import androidx.leanback.widget.b0_2;
import androidx.leanback.widget.e_2;
import androidx.leanback.widget.f1_2;
import androidx.leanback.widget.k1_2;
import androidx.leanback.widget.l0_2;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.n1_2;
import androidx.leanback.widget.u0_2;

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
public class PlansGridFragment extends k_2 {

    private final androidx.leanback.widget.b_2 presenterAdapter;
    private l0_2 adapter;
    private SparseIntArray planPositions = new SparseIntArray();
    private int selectedPlanId = 0;

    private FirebaseAnalytics analytics;

    public PlansGridFragment() {
        m0_2 gridPresenter = new m0_2();
        gridPresenter.a0(1);
        presenterAdapter = new androidx.leanback.widget.b_2(gridPresenter);
        // Clicks go to onPlanClicked, which ignores items that are not a Plan and plans that
        // cannot be bought.
        n2((u0_2) (itemViewHolder, item, rowViewHolder, row) -> {
            onPlanClicked(itemViewHolder, item, rowViewHolder, row);
        });

        b2(presenterAdapter);
    }

    @Override
    public void s0(int requestCode, int resultCode, Intent data) {
        // 10002 matches the request code used in onPlanClicked. A RESULT_OK from price selection
        // also backs out of PlansActivity.
        if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            Activity activity = t();
            if (activity instanceof PlansActivity) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void S0() {
        super.S0();

        // Registered here and unregistered in N0. N0 ignores the IllegalArgumentException that
        // unregisterReceiver throws for a receiver that is not registered.
        registerPlansReceiver();
        // The default of 0 here differs from the -1 used in r0. This line only logs the value.
        DebugLog.log("plan id %s", t().getIntent().getIntExtra("plan_id", 0));
    }

    @Override
    public void N0() {
        super.N0();
        try {
            t().unregisterReceiver(plansUpdatedReceiver);

        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void d2(int position) {
        super.d2(position);
        e_2 grid = W1();
        if (grid != null) {
            // no edge alignment
            grid.setWindowAlignment(0);

            if (t() != null) {
                if (t() instanceof PlansActivity) {
                    // Inside PlansActivity the offset is 0 dp. Other hosts get 110 dp, converted
                    // to pixels.
                    grid.setWindowAlignmentOffset(AppUtils.dpToPx(t(), 0));
                } else {
                    grid.setWindowAlignmentOffset(AppUtils.dpToPx(t(), 110));
                }
            }
        }
    }

    private void registerPlansReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormelor.Broadcast.PlansUpdated");
        t().registerReceiver(plansUpdatedReceiver, filter);
    }

    private BroadcastReceiver plansUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("lormelor.Broadcast.PlansUpdated")) {
                reloadPlans();
            }
        }
    };

    private void reloadPlans() {
        if (t() == null) {
            return;
        }

        // Loads after 200 ms on a Handler bound to the calling thread's Looper, which must exist.
        new Handler().postDelayed(this::loadPlans, 200);
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);

        if (t() != null) {
            analytics = FirebaseAnalytics.getInstance(t());
        }

        if (t() != null && t().getIntent() != null) {
            // -1 means no plan was requested. In that case selectInitialPlan focuses the second
            // card.
            selectedPlanId = t().getIntent().getIntExtra("plan_id", -1);
        }

        reloadPlans();
    }

    private void logViewItem(Plan plan) {
        if (plan == null) {
            return;
        }

        // Plans without a name are not logged.
        if (plan.getName() == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(plan.getId()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, plan.getName());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "plan");

        FirebaseAnalytics analytics = this.analytics;
        if (analytics != null) {
            analytics.a(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    private l0_2 buildPlansAdapter(ArrayList<Plan> plans) {
        PlanPresenter presenter = new PlanPresenter(t());
        androidx.leanback.widget.b_2 rowAdapter = new androidx.leanback.widget.b_2(presenter);

        // Maps plan id to card index and is rebuilt from scratch. With duplicate ids, the last
        // position wins.
        planPositions.clear();
        for (Plan plan : plans) {
            rowAdapter.t(plan);
            int position = rowAdapter.w(plan);
            planPositions.put(plan.getId(), position);
        }

        // Without an attached activity the header string cannot be loaded, so the row is built
        // without a header.
        if (t() != null) {
            b0_2 headerItem = new b0_2(a0(R.string.subscribe_activity_default_title));
            l0_2 adapter = new CardRow(headerItem, rowAdapter, null);
            return adapter;

        } else {
            return new CardRow(null, rowAdapter, null);
        }
    }

    private void onPlanClicked(f1_2.a_2 itemViewHolder, Object item, n1_2.b_2 rowViewHolder, k1_2 row) {
        if (item instanceof Plan) {
            Plan plan = (Plan) item;
            if (plan.isCanBuy()) {
                logViewItem(plan);

                Intent intent = new Intent(t(), PlanPriceSelectionActivity.class);
                intent.putExtra("plan", plan.getId());
                startActivityForResult(intent, 10002);
            }
        }
    }

    private void loadPlans() {
        ArrayList<Plan> plans = PlanRepository.getMainPlans();
        // A null or empty list leaves the grid as it is.
        if (plans != null && plans.size() > 0) {
            // After the first load only the row's items are replaced, so the row and its header
            // stay.
            if (adapter != null) {
                androidx.leanback.widget.b_2 rowAdapter = (androidx.leanback.widget.b_2) adapter.d();
                if (rowAdapter != null) {
                    rowAdapter.z(plans, null);
                }

            } else {
                presenterAdapter.v();
                adapter = buildPlansAdapter(plans);
                presenterAdapter.t(adapter);
            }

            selectInitialPlan();
        }
    }

    private void selectInitialPlan() {
        if (selectedPlanId == -1) {
            // With no requested plan, index 1 (the second card) gets focus, but only when at least
            // two distinct plan ids are mapped.
            if (planPositions.size() >= 2) {
                int idx = 1;
                r2(0, true, new m0_2.d_2(idx));
            }
            return;
        }

        // SparseIntArray.get returns 0 for an id it does not hold, so an unknown id focuses the
        // first card.
        int idx = planPositions.get(selectedPlanId);
        DebugLog.log("idx %s", idx);
        if (idx >= 0) {
            r2(0, true, new m0_2.d_2(idx));
        }
    }
}
