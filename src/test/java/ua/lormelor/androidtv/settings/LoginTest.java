/*
 * Robolectric tests that walk LogInActivity's guided-step screens by action id. They type by
 * setting an action's description, click through onGuidedActionClicked, and then wait on
 * SessionManager's user, a shown dialog or the activity finishing. Several tests replace
 * ApiClient's private static retrofit or api field through reflection to add an OkHttp interceptor
 * that fails, holds or times out requests. tearDown calls ApiClient.init so that a replaced client
 * does not carry over into the next test, and it also restores the device id, the Google account
 * and the backend's code wait. The backend's user, device and SMS-code records are read directly
 * to check the results.
 */
package ua.lormelor.androidtv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.VerticalGridView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import api.ApiAuth;
import api.ApiClient;
import app.channels.SessionManager;
import app.ui.dialogs.DeviceListDialog;
import backend.AuthRoutes;
import backend.BackendData;
import network.BonjourService;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import testing.AppRule;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.network.LormeLorApi;

/**
 * The sign-in screens of LogInActivity as the settings menu opens it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final AppRule app = new AppRule();
    /**
     * Set by open, or directly by tests that need the ActivityController.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Every test runs with this fixed device id; tearDown clears it again.
        ApiAuth.setDeviceId("living-room-tv");
    }

    @After
    public void tearDown() {
        ApiAuth.setDeviceId(null);
        GoogleSignIn.setAccount(null);
        // The QR test lowers this static wait, so it is put back to 90 000 ms for the next test.
        AuthRoutes.codeWaitMillis = 90000;
        // Rebuilds ApiClient, undoing any retrofit or api field that a test swapped through
        // reflection.
        ApiClient.init(app.context);
    }

    private void open() {
        activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
    }

    private GuidedStepSupportFragment step() {
        // The current step is the topmost GuidedStepSupportFragment in the activity's fragment
        // manager.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager());
    }

    private void click(long... ids) {
        for (long id : ids) {
            // Each id is looked up on whatever step is current at that moment, so successive ids
            // act on successive screens. For example, click(1013, 1012) clicks 1013 on the hub,
            // then 1012 on the screen it opened.
            step().onGuidedActionClicked(step().findActionById(id));
            // Waiting until the new step is resumed makes sure the next id is looked up on the
            // screen that has just opened.
            app.runUntil("step shown", () -> step() != null && step().isResumed());
        }
    }

    private void type(long id, String text) {
        // An editable action keeps its entered text in the description, so setting the description
        // is how text is typed.
        step().findActionById(id).setDescription(text);
    }

    private void waitSignedIn(String email) {
        app.runUntil("signed in as " + email, () -> SessionManager.getUser() != null && email.equals(SessionManager.getUser().email));
    }

    @Test
    public void hubOffersTheMethodsOrTheSavedProfileAndClosesWhenTheUserChanges() {
        open();
        assertTrue(step() instanceof LoginMethodsStep);
        // When nobody is signed in, the hub offers five actions.
        assertEquals(5, step().getActions().size());
        activity.sendBroadcast(new Intent("lormelor.Broadcast.UserChanged"));
        app.runUntil("closed", activity::isFinishing);

        // Once signed in, the hub opens on the saved profile instead, with action 1011 carrying
        // the user's name and email.
        app.signIn();
        open();
        assertTrue(step() instanceof ProfileSelectionStep);
        assertEquals("Test Viewer", step().findActionById(1011).getTitle().toString());
        assertEquals(BackendData.TEST_EMAIL, step().findActionById(1011).getDescription().toString());
    }

    @Test
    public void passwordLoginChecksTheFieldsAndShowsTheServerError() {
        app.backend.data.addUser(null, "380671234567", "secret1");
        open();
        click(1013, 1012);
        // A number this short is rejected on the device with a toast, and the phone step stays
        // open.
        type(1, "38067");
        type(2, "secret1");
        click(5);
        assertEquals(activity.getString(R.string.incorrect_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(step() instanceof PhoneLoginFragment);

        // The spaced number passes the local check and reaches the server; the 401 reply shows up
        // in a MessageDialogFragment.
        type(1, "380 67 123 45 67");
        type(2, "wrong-password");
        click(5);
        app.runUntil("error shown", () -> step() instanceof MessageDialogFragment);
        assertEquals("Wrong login or password (401)", step().getArguments().getString("arg_message"));

        // Action 1020 returns from the message to the phone step. Only the password is typed
        // again, because the phone number is still in the step.
        click(1020);
        type(2, "secret1");
        click(5);
        app.runUntil("signed in", () -> SessionManager.getUser() != null && "380671234567".equals(SessionManager.getUser().phone));
        app.runUntil("closed", activity::isFinishing);
    }

    @Test
    public void deviceLimitOpensTheDeviceListAndRemovingOneCompletesTheLogin() {
        open();
        click(1013, 1013);
        type(1, "family@example.com");
        type(2, "1234");
        click(5);
        // A four-character password is rejected locally before any request is sent.
        assertEquals(activity.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        type(2, BackendData.TEST_PASSWORD);
        click(5);
        // This user's sign-in opens the device list, and nobody is signed in until a device is
        // removed.
        app.runUntil("device list", () -> ShadowDialog.getLatestDialog() instanceof DeviceListDialog);
        assertNull(SessionManager.getUser());
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.runUntil("devices listed", () -> ((VerticalGridView) dialog.findViewById(R.id.grid)).getChildCount() > 0);
        // Clicks the disable button of the first device row found in the grid.
        dialog.findViewById(R.id.grid).findViewById(R.id.disable_button).performClick();
        waitSignedIn("family@example.com");
        // After one device is removed and the new one signs in, the user has five devices.
        assertEquals(5, app.backend.data.findUser("family@example.com", null).devices.size());
    }

    private void registerPhone() {
        open();
        click(1013, 1014);
        type(1, "380931112233");
        type(2, "secret1");
        type(3, "secret1");
        click(5);
    }

    /**
     * The phone registration request (auth/register) goes through the interceptor.
     */
    private void interceptRegistration(Interceptor interceptor) throws Exception {
        // Only the api field is replaced. It is built from the current Retrofit with an extra
        // interceptor that handles paths ending in /auth/register and passes every other request
        // through unchanged.
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        Field api = ApiClient.class.getDeclaredField("api");
        retrofit.setAccessible(true);
        api.setAccessible(true);
        Retrofit current = (Retrofit) retrofit.get(null);
        api.set(null, current.newBuilder().client(((OkHttpClient) current.callFactory()).newBuilder().addInterceptor(chain ->
                chain.request().url().encodedPath().endsWith("/auth/register") ? interceptor.intercept(chain) : chain.proceed(chain.request()))
                .build()).build().create(LormeLorApi.class));
    }

    @Test
    public void phoneRegistrationConfirmsTheCodeAndResendsOncePerMinute() throws Exception {
        registerPhone();
        // The backend records the SMS code against the phone number once the register request is
        // answered.
        app.runUntil("code sent", () -> app.backend.data.smsCodes.containsKey("380931112233"));
        app.settle();
        String code = app.backend.data.smsCodes.get("380931112233");
        // Resending within the minute sends nothing: the stored code is the very same object, and
        // the resend action is disabled.
        click(3);
        app.settle();
        assertSame(code, app.backend.data.smsCodes.get("380931112233"));
        assertFalse(step().findActionById(3).isEnabled());

        Field lastSent = RegisterVerifyPhoneFragment.class.getDeclaredField("lastSentTime");
        lastSent.setAccessible(true);
        // lastSentTime is backdated by 61 s so that the one-minute window has passed without
        // waiting in real time.
        lastSent.setLong(step(), System.currentTimeMillis() - 61000);
        app.runUntil("resend enabled after a minute", () -> step().findActionById(3).isEnabled());
        click(3);
        app.settle();
        code = app.backend.data.smsCodes.get("380931112233");
        // The code goes into action 1 and is confirmed with action 2.
        type(1, code);
        click(2);
        app.runUntil("signed in", () -> SessionManager.getUser() != null && "380931112233".equals(SessionManager.getUser().phone));
    }

    @Test
    public void aFailedPhoneRegistrationLetsTheCodeBeSentAgainAtOnce() throws Exception {
        // The register call fails with an IOException, and resend must become enabled at once
        // instead of after a minute.
        interceptRegistration(chain -> {
            throw new IOException("No network");
        });
        registerPhone();
        app.runUntil("resend enabled", () -> step().findActionById(3).isEnabled());
    }

    @Test
    public void aRegistrationAnswerAfterLeavingTheCodeScreenIsIgnored() throws Exception {
        CompletableFuture<Void> answer = new CompletableFuture<>();
        // The interceptor blocks the request thread on join until the test completes answer, which
        // holds the server's reply back.
        interceptRegistration(chain -> {
            answer.join();
            return chain.proceed(chain.request());
        });
        registerPhone();
        GuidedStepSupportFragment verify = step();
        // Back leaves the code screen. The wait ends when the fragment is detached and its context
        // is null.
        activity.onBackPressed();
        app.runUntil("code screen gone", () -> verify.getContext() == null);
        // Releasing the request lets the backend store the code, yet the app must stay on the
        // registration step.
        answer.complete(null);
        app.runUntil("code sent", () -> app.backend.data.smsCodes.containsKey("380931112233"));
        app.settle();
        assertTrue(step() instanceof PhoneRegistrationStep);
    }

    @Test
    public void emailRegistrationChecksTheFormAndSignsIn() {
        open();
        click(1013, 1015);
        // An address with no dot after the @ is refused with the invalid-email toast.
        type(1, "new.viewer@example");
        click(5);
        assertEquals(activity.getString(R.string.incorrect_email), ShadowToast.getTextOfLatestToast());
        type(1, "new.viewer@example.com");
        type(2, "secret1");
        // Mismatched passwords are refused before any request is sent.
        type(3, "secret2");
        click(5);
        assertEquals(activity.getString(R.string.incorrect_password_confirmatin), ShadowToast.getTextOfLatestToast());
        type(3, "secret1");
        click(5);
        waitSignedIn("new.viewer@example.com");
        app.runUntil("closed", activity::isFinishing);
    }

    @Test
    public void qrCodeShowsTheCodeRenewsItAfterATimeoutClosesAndSignsInOnceConfirmed() throws Exception {
        // The app waits 60 s for the phone: here its reads time out after 1 s, the backend's after 2 s.
        Field retrofitField = ApiClient.class.getDeclaredField("retrofit");
        retrofitField.setAccessible(true);
        Retrofit retrofit = (Retrofit) retrofitField.get(null);
        // The interceptor applies a 1 s read timeout to every call through this Retrofit instance.
        retrofitField.set(null, retrofit.newBuilder().client(((OkHttpClient) retrofit.callFactory()).newBuilder()
                .addInterceptor(chain -> chain.withReadTimeout(1, TimeUnit.SECONDS).proceed(chain.request())).build()).build());
        // The backend holds the code wait for 2 s, longer than the 1 s timeout, so the app's wait
        // ends and a new code is requested.
        AuthRoutes.codeWaitMillis = 2000;
        open();
        click(1012);
        // The QR screen is the second fragment in the activity's fragment manager.
        LoginWithQrFragment qr = (LoginWithQrFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments().get(1);
        TextView codeText = qr.requireView().findViewById(R.id.code_text);
        // Six characters means the code has been shown.
        app.runUntil("code shown", () -> codeText.length() == 6);
        assertTrue(((ImageView) qr.requireView().findViewById(R.id.qr_image)).getDrawable() != null);
        String first = codeText.getText().toString();
        app.runUntil("new code after the wait", () -> !first.equals(codeText.getText().toString()));

        // A second device signs in as the test user and confirms the shown code, posting it as
        // plain text with its bearer token. This completes the TV's pending code wait.
        String phoneToken = app.backend.data.signIn(app.backend.data.findUser(BackendData.TEST_EMAIL, null), "phone-1", "Phone").token;
        new OkHttpClient().newCall(new Request.Builder().url(app.backend.baseUrl() + "auth/code/confirm")
                .header("Authorization", "Bearer " + phoneToken)
                .post(RequestBody.create(codeText.getText().toString(), MediaType.get("text/plain"))).build()).execute().close();
        waitSignedIn(BackendData.TEST_EMAIL);
        app.runUntil("closed", activity::isFinishing);
    }

    @Test
    public void googleSignInSendsTheFirebaseTokenOrReportsThatThereIsNoAccount() {
        open();
        click(1011);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no Google account set, the result comes back as the G.AE.4 error message.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        app.runUntil("error shown", () -> step() instanceof MessageDialogFragment);
        assertEquals("Error code G.AE.4", step().getArguments().getString("arg_message"));

        GoogleSignIn.setAccount(new GoogleSignInAccount("g-1", "google.viewer@example.com"));
        // Action 1020 closes the error and 1011 starts Google sign-in again, this time with an
        // account set.
        click(1020, 1011);
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitSignedIn("google.viewer@example.com");
    }

    @Test
    public void googleSignInIsNotLaunchedAgainWhenTheLoginScreenComesBack() {
        GoogleSignIn.setAccount(new GoogleSignInAccount("g-1", "google.viewer@example.com"));
        ActivityController<LogInActivity> screen = Robolectric.buildActivity(LogInActivity.class).setup();
        activity = screen.get();
        click(1011);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result arrives while the screen is restarted but not yet resumed. After resume, no
        // new sign-in intent may be started.
        screen.pause().stop().restart();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        screen.resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        waitSignedIn("google.viewer@example.com");
    }

    @Test
    public void aFailedDeviceCheckIsShownAndLeavesTheWaitScreen() {
        // Every device-list request fails with 500. The email login then ends in an error step,
        // and the profile path shows an alert instead.
        app.backend.fail("GET", "user/devices", 500);
        open();
        click(1013, 1013);
        type(1, BackendData.TEST_EMAIL);
        type(2, BackendData.TEST_PASSWORD);
        click(5);
        app.runUntil("login error", () -> step() instanceof MessageDialogFragment);

        app.signIn();
        open();
        click(1011);
        app.runUntil("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.some_api_error), shadowOf(dialog).getMessage().toString());
        // The alert's positive button returns to the profile step rather than leaving the wait
        // screen up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runUntil("back at the profile", () -> step() instanceof ProfileSelectionStep);
    }

    @Test
    public void profileSelectionContinuesDeletesThisDeviceOrSwitchesAccount() {
        String token = app.signIn();
        open();
        click(1011);
        // Continuing with the profile stores a different JWT from the one sign-in gave, and then
        // closes the screen.
        app.runUntil("token refreshed and closed", () -> activity.isFinishing() && !token.equals(SessionManager.loadJwt(activity)));
        assertEquals(BackendData.TEST_EMAIL, SessionManager.getUser().email);

        BackendData.User viewer = app.backend.data.findUser(BackendData.TEST_EMAIL, null);
        open();
        // The single device is the one this sign-in registered.
        assertEquals(1, viewer.devices.size());
        // Action 1012 deletes this device and returns to the hub; the removal reaches the backend
        // afterwards.
        click(1012);
        assertTrue(step() instanceof LoginMethodsStep);
        app.runUntil("device deleted", viewer.devices::isEmpty);

        open();
        // Switching account clears the saved profile, finishes, and starts a fresh LogInActivity.
        click(1013);
        assertNull(SessionManager.loadUserProfile(activity));
        assertTrue(activity.isFinishing());
        assertEquals(LogInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bonjourServesTheTokenOnItsPortAndShowsTheAccount() throws Exception {
        open();
        click(1014);
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        BonjourService service = (BonjourService) field(step(), "service");
        NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo((NsdManager.RegistrationListener) field(service, "registration"));
        // The NSD registration must advertise the same port that BonjourService listens on.
        assertEquals(BonjourService.port(), info.getPort());

        String token = app.backend.data.signIn(app.backend.data.findUser(BackendData.TEST_EMAIL, null), "phone-1", "Phone").token;
        // A GET to /jwt/{token} on that port hands the phone's token to the TV, which signs in and
        // then shows the account.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder()
                .url("http://localhost:" + BonjourService.port() + "/jwt/" + token).build()).execute().code());
        waitSignedIn(BackendData.TEST_EMAIL);
        View view = step().requireView();
        app.runUntil("account shown", () -> view.findViewById(R.id.account).getVisibility() == View.VISIBLE);
        assertEquals("Test Viewer", ((TextView) view.findViewById(R.id.account_name)).getText().toString());
        app.runUntil("closed", activity::isFinishing);
    }

    @Test
    public void bonjourCompletesTheLoginWhenTheAvatarFailsToLoad() throws Exception {
        // The avatar URL points at a path the backend does not serve, and the rest of the flow is
        // reused unchanged.
        app.backend.data.findUser(BackendData.TEST_EMAIL, null).avatar = app.backend.baseUrl() + "no-such-avatar.png";
        bonjourServesTheTokenOnItsPortAndShowsTheAccount();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
