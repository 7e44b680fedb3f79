/*
 * Drives sign-in by SMS code in AuthActivity under Robolectric. Each pass builds a fresh activity,
 * submits a phone and waits for the code screen, then reads the code the test backend stored for
 * that phone. A wrong code must raise a MaterialDialog. The right code signs in a known phone
 * directly, while an unknown phone first passes the registration screen. The shared activity field
 * is set by codeSentTo, so codeSentTo must run before submit, screen or waitSignedIn.
 */
package ua.lormelor.androidtv.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.channels.SessionManager;
import screens.RegisterFragment;
import screens.SmsCodeFragment;
import testing.AppRule;
import ua.lormelor.androidtv.old.R;

/**
 * Sign-in by SMS code in AuthActivity, as the login methods open it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    @Rule
    public final AppRule app = new AppRule();
    private AuthActivity activity;

    /**
     * The current step is whichever fragment fills the content view, so helpers act on the top
     * step, not on a fixed fragment type.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Phone, code and registration screens all use the same field and button ids, so one helper
     * serves each of them; requireView throws if the step has no view yet.
     */
    private void submit(String text) {
        ((EditText) screen().requireView().findViewById(R.id.auth_field)).setText(text);
        screen().requireView().findViewById(R.id.auth_button).performClick();
    }

    private String codeSentTo(String phone) {
        // Replaces the activity field, so later helpers and waitSignedIn act on this newest
        // activity.
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        submit(phone);
        app.runUntil("code screen", () -> screen() instanceof SmsCodeFragment);
        // Null if the backend recorded no code for this phone.
        return app.backend.data.smsCodes.get(phone);
    }

    private void waitSignedIn(String phone) {
        // Matching the phone matters: the user left signed in by the first phone would otherwise
        // satisfy the wait for the second.
        app.runUntil("signed in", () -> SessionManager.getUser() != null && phone.equals(SessionManager.getUser().phone));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCodeSignsInRegistersAnUnknownPhoneAndShowsAWrongCode() {
        // Seeds a known user for the first phone only; the second phone has none and so must
        // register.
        app.backend.data.addUser(null, "380671234567", "secret1");
        String code = codeSentTo("380671234567");
        // The sent code's length must equal the length the activity expects.
        assertEquals(code.length(), activity.getCodeLength());
        // Sends a code that cannot equal the real one: 1111 if the real code is 0000, otherwise
        // 0000.
        submit(code.equals("0000") ? "1111" : "0000");
        app.runUntil("error shown", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wrong code", error.getContentView().getText().toString());
        error.dismiss();
        submit(code);
        waitSignedIn("380671234567");

        code = codeSentTo("380931112233");
        submit(code);
        // An unknown phone with a correct code goes to registration rather than signing in.
        app.runUntil("registration screen", () -> screen() instanceof RegisterFragment);
        submit("secret1");
        waitSignedIn("380931112233");
    }
}
