package ua.lormelor.androidtv.plans;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.u_2;
import androidx.leanback.widget.z_2;

import java.util.List;

import app.channels.SessionManager;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.User;

/**
 * Collects the address the payment link is sent to. Send is enabled only while the text matches
 * Patterns.EMAIL_ADDRESS.
 */
public class PaymentEmailFragment extends PlanPriceSelectionBaseFragment {

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {

        if (plan == null || t() == null) {
            super.t2(actions, savedInstanceState);
            return;
        }

        String userEmail = null;
        User user = SessionManager.getUser();
        // Prefills the field with the signed-in user's email when there is one. Otherwise the
        // field starts empty.
        if (user != null && user.email != null && !TextUtils.isEmpty(user.email)) {
            userEmail = user.email;
        }

        actions.add(new u_2.a_2(t())
                .s(a0(R.string.email_input_hint))
                .m(1)
                .d(userEmail)
                .f(true)
                .g(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .e(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .t());

        // The enabled state is taken from the text at build time and refreshed by
        // updateEmailAction after edits.
        actions.add(new u_2.a_2(t())
                .m(2)
                .i(isEmailValid())
                .s(a0(R.string.send_button))
                .t());

        super.t2(actions, savedInstanceState);
    }

    @Override
    public long D2(u_2 action) {
        // Action 1 is the text field. After each edit, the Send action's enabled state is
        // recomputed.
        if ((int) action.c() == 1) {
            updateEmailAction();
        }
        return super.D2(action);
    }

    @Override
    public void A2(u_2 action) {
        // Validity is checked again here, so a stale enabled state cannot forward an invalid
        // address.
        if (action.c() == 2 && isEmailValid()) {

            EmailOrderFragment fragment = new EmailOrderFragment();
            Bundle args = new Bundle();
            args.putInt("price", selectedPrice.getId());
            args.putInt("plan", plan.getId());
            args.putString("email", getEmail());
            fragment.E1(args);

            g_2.R1(I(), fragment);
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        if (plan != null && selectedPrice != null) {
            featuresTextView.setVisibility(View.GONE);

            String period;
            period = selectedPrice.getPeriodDisplay() + " за  " + selectedPrice.getCurrencyDisplay();

            String description = period + "\n\n" + a0(R.string.eula_auth_notice_sub);
            descriptionTextView.setText(description);
        }

        // Brings the Send state in line with a prefilled address once the view exists.
        updateEmailAction();
        isEmailValid();
    }

    @Override
    public z_2 u2() {
        return new PriceSelectionStylist();
    }

    private boolean isEmailValid() {
        String email = getEmail();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns an empty string, never null, when the field is missing or has no text.
     */
    private String getEmail() {
        String email = "";
        u_2 action = Y1(1);
        if (action != null && action.l() != null) {
            email = action.l().toString();
        }
        return email;
    }

    private void updateEmailAction() {
        u_2 action = Y1(2);
        if (action != null) {
            action.P(isEmailValid());
            r2(Z1(2));
        }
    }
}
