/*
 * Base guided step for one plan's price choice. onCreate resolves the plan and price from the
 * "plan" and "price" argument ids before calling super, so later callbacks see them. The guidance
 * stylist inflates price_selection_fragment and binds the text fields to it. onActivityCreated
 * then fills the title, subtitle, features and footer. Subclasses read plan and selectedPrice to
 * build their actions.
 */
package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.channels.PlanRepository;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.settings.SetupFragment;
import ua.lormelor.common.models.plans.Plan;
import ua.lormelor.common.models.plans.Price;

public class PlanPriceSelectionBaseFragment extends SetupFragment
{
    /**
     * Null when arguments are missing or no plan matches the id; every use in this class checks
     * for that.
     */
    Plan plan;
    Price selectedPrice;

    @BindView(R.id.title) TextView titleTextView;
    @BindView(R.id.sub_title) TextView subTitle;
    @BindView(R.id.features) TextView featuresTextView;
    @BindView(R.id.description) TextView descriptionTextView;
    @BindView(R.id.footer) TextView footerTextView;

    /**
     * A null title when there is no plan.
     */
    @Override
    protected String getTitleText() {
        return plan != null ? plan.getName() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (plan != null) {
            titleTextView.setText("Пакет \"" + plan.getName() + "\"");
            subTitle.setText(plan.getSubtitle());
            // Only plan ids 1, 4, 14, 16 and 17 have a features string; -1 marks every other id
            // and hides the view.
            int featuresRes;
            switch (plan.getId()) {
                case 1:
                    featuresRes = R.string.plans_features_main;
                    break;
                case 4:
                    featuresRes = R.string.plans_features_universal;
                    break;
                case 14:
                    featuresRes = R.string.plans_features_filmbox;
                    break;
                case 16:
                    featuresRes = R.string.plans_features_sportplus;
                    break;
                case 17:
                    featuresRes = R.string.plans_features_max;
                    break;
                default:
                    featuresRes = -1;
                    break;
            }
            if (featuresRes == -1) {
                featuresTextView.setVisibility(View.GONE);
            } else {
                featuresTextView.setText(featuresRes);
            }
            // Drops a single trailing newline. "Line\n" becomes "Line", but "a\n\n" keeps one
            // newline. A null or empty footer hides the view.
            String footerText = plan.footer;
            if (footerText != null && footerText.length() > 0) {
                if (footerText.substring(footerText.length() - 1).equals("\n")) {
                    footerText = footerText.substring(0, footerText.length() - 1);
                }
                footerTextView.setVisibility(View.VISIBLE);
                footerTextView.setText(footerText);
            } else {
                footerTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Without arguments, plan and selectedPrice stay null and onActivityCreated leaves every view as
            // inflated.
            plan = PlanRepository.findPlanById(getArguments().getInt("plan"));
            selectedPrice = PlanRepository.findPriceById(getArguments().getInt("price"));
        }
        // Plan and price are set before super.onCreate, so any callback that runs from it already
        // sees them.
        super.onCreate(savedInstanceState);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                View view = super.onCreateView(inflater, container, guidance);
                // Binds this fragment's fields to the guidance view; the fields used in onActivityCreated exist
                // only after this runs.
                ButterKnife.bind(PlanPriceSelectionBaseFragment.this, view);
                return view;
            }

            @Override
            public int onProvideLayoutId() {
                // The layout that must hold the five ids bound into the text fields.
                return R.layout.price_selection_fragment;
            }
        };
    }
}
