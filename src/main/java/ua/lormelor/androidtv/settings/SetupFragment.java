/*
 * Base class for the settings guided steps. It builds the guidance panel from getTitleText plus
 * description, breadcrumb and icon hooks that return null unless overridden. It also tints the
 * actions background with a colour from IspManager, sets a shared wizard theme, uses
 * PriceSelectionStylist for actions, and creates the analytics instance that subclasses log to.
 */
package ua.lormelor.androidtv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedActionsStylist;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PriceSelectionStylist;

import app.channels.IspManager;
import logging.DebugLog;

public abstract class SetupFragment extends GuidedStepSupportFragment {

    /**
     * Null until onActivityCreated runs, and it stays null if no activity was attached at that
     * point.
     */
    protected FirebaseAnalytics analytics;

    protected abstract String getTitleText();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);

        View background = null;
        if (root != null) {
            background = root.findViewById(R.id.action_fragment_background);
        }

        if (background != null) {
            // IspManager.resolvePrimaryColor is given the app's colorPrimary as input; the tint
            // applies only when the layout contains an action_fragment_background view.
            background.setBackgroundColor(IspManager.resolvePrimaryColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.colorPrimary)));
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getTitleText(),
                getDescription(),
                getBreadcrumb(),
                getIconDrawable());
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Wizard_Setup;
    }

    /**
     * A null description, breadcrumb or icon leaves that part of the guidance empty; subclasses
     * override these to fill them.
     */
    protected String getDescription() {
        return null;
    }

    protected String getBreadcrumb() {
        return null;
    }

    protected Drawable getIconDrawable() {
        return null;
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        DebugLog.log("PriceGuidedActionsStylist onCreateActionsStylist");
        return new PriceSelectionStylist();
    }
}
