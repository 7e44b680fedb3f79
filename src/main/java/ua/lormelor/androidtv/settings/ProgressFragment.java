/*
 * Base class for wait screens. Subclasses supply a title and a message, and the message is shown
 * as a single info-only row using the setup_progress item layout and a dedicated wizard theme.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import ua.lormelor.androidtv.old.R;

public abstract class ProgressFragment extends SetupFragment {

    protected abstract String getMessageText();

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The message is the only action and cannot be selected, so the screen offers no choices;
        // the login and promo activities check for this class to block back presses.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1)
                .title(getMessageText())
                .infoOnly(true)
                .build());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // Replaces the row layout of every action with setup_progress.
        return new GuidedActionsStylist() {
            @Override
            public int onProvideItemLayoutId() {
                return R.layout.setup_progress;
            }
        }
        ;
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Wizard_NoSelector;
    }

}
