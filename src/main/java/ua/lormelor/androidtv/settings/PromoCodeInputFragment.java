package ua.lormelor.androidtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import java.util.List;

import app.util.DebugLog;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.plans.PriceSelectionStylist;

/**
 * Single text field for a promo code. Submitting it pushes a PromoCodeStep carrying the entered
 * code.
 */
public class PromoCodeInputFragment extends SetupFragment {

    /**
     * Reset in N0 so the field opens its editor automatically again the next time the view is
     * created.
     */
    private boolean firstFocusPending = true;

    private String getEnteredCode() {
        String code = "";
        // Id 1 is the text field built in t2. The result is an empty string when the field has no
        // text.
        androidx.leanback.widget.u_2 action = Y1(1);
        if (action != null && action.l() != null) {
            code = action.l().toString();
        }
        return code;
    }

    private void submitPromoCode() {
        // Empty input does nothing, so PromoCodeStep only ever starts with a non-empty code.
        if (hasEnteredCode()) {
            PromoCodeStep step = new PromoCodeStep();
            Bundle args = new Bundle();
            args.putString("PROMO_CODE_ARG", getEnteredCode());
            step.E1(args);
            if (I() != null) {
                androidx.leanback.app.g_2.R1(I(), step);
            }
        }
    }

    private boolean hasEnteredCode() {
        String code = getEnteredCode();
        return !TextUtils.isEmpty(code);
    }

    @Override
    public long D2(androidx.leanback.widget.u_2 action) {
        submitPromoCode();
        return super.D2(action);
    }

    @Override
    public void N0() {
        super.N0();
        firstFocusPending = true;
    }

    @Override
    protected String getTitleText() {
        return a0(R.string.promocode_input_title);
    }

    @Override
    public void m(androidx.leanback.widget.u_2 action) {
        super.m(action);

        int position = i2();
        // On first focus of the input field, simulate a DPAD_CENTER press to open the editor
        if (position == 0 && firstFocusPending) {
            // Cleared before sending keys, so the editor opens once per view even if focus returns
            // to position 0.
            firstFocusPending = false;
            View v = d2(position);
            if (null != v) {
                BaseInputConnection ic = new BaseInputConnection(v, true);
                // Down followed by up forms one complete press.
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        }
    }

    @Override
    public void t2(List<androidx.leanback.widget.u_2> actions, Bundle savedInstanceState) {
        // Both input types carry CAP_CHARACTERS, so the keyboard offers upper-case letters.
        actions.add(new androidx.leanback.widget.u_2.a_2(t())
                .s(a0(R.string.promocode_input_hint))
                .m(1)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .t());
    }

    @Override
    public androidx.leanback.widget.z_2 u2() {
        DebugLog.log("PriceGuidedActionsStylist onCreateActionsStylist");
        return new PriceSelectionStylist();
    }
}
