/*
 * Collects a promo code in a single editable text field. When the user finishes editing, it pushes
 * a PromoCodeStep that receives the code in its arguments under PROMO_CODE_ARG. The first time the
 * field gains focus after creation or after a pause, the fragment sends the field a DPAD_CENTER
 * press, so the editor opens without an extra click. The firstFocusPending flag links
 * onGuidedActionFocused and onPause for this behaviour.
 */
package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

import logging.DebugLog;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PriceSelectionStylist;

public class PromoCodeInputFragment extends SetupFragment {

    /**
     * Reset in onPause so the field opens its editor automatically again the next time the view is
     * created.
     */
    private boolean firstFocusPending = true;

    private String getEnteredCode() {
        String code = "";
        // Id 1 is the text field built in onCreateActions. The result is an empty string when the field has no
        // text.
        GuidedAction action = findActionById(1);
        if (action != null && action.getDescription() != null) {
            code = action.getDescription().toString();
        }
        return code;
    }

    private void submitPromoCode() {
        // An empty field pushes nothing, and the superclass handling in
        // onGuidedActionEditedAndProceed still runs.
        if (hasEnteredCode()) {
            PromoCodeStep step = new PromoCodeStep();
            Bundle args = new Bundle();
            args.putString("PROMO_CODE_ARG", getEnteredCode());
            step.setArguments(args);
            if (getFragmentManager() != null) {
                GuidedStepSupportFragment.add(getFragmentManager(), step);
            }
        }
    }

    private boolean hasEnteredCode() {
        return !TextUtils.isEmpty(getEnteredCode());
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // The code is read and the step pushed before the superclass runs. The id the superclass
        // returns picks which action gets focus next.
        submitPromoCode();
        return super.onGuidedActionEditedAndProceed(action);
    }

    @Override
    public void onPause() {
        super.onPause();
        firstFocusPending = true;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.promocode_input_title);
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action) {
        super.onGuidedActionFocused(action);

        // Position 0 is the only action, the promo code field built in onCreateActions.
        int position = getSelectedActionPosition();
        // On first focus of the input field, simulate a DPAD_CENTER press to open the editor
        if (position == 0 && firstFocusPending) {
            firstFocusPending = false;
            View itemView = getActionItemView(position);
            if (null != itemView) {
                // Both ACTION_DOWN and ACTION_UP are sent, so the view sees a full press rather
                // than a held key.
                BaseInputConnection inputConnection = new BaseInputConnection(itemView, true);
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        }
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The entered text is held as the action's description, which getEnteredCode reads. The
        // cap-characters flag asks the keyboard for upper-case letters, and it is set the same way
        // for display and for editing.
        actions.add(new GuidedAction.Builder(getActivity())
                .title(getString(R.string.promocode_input_hint))
                .id(1)
                .descriptionEditable(true)
                .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .build());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        DebugLog.log("PriceGuidedActionsStylist onCreateActionsStylist");
        return new PriceSelectionStylist();
    }
}
