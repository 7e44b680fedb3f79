// Stand-in for Google sign-in (a sign-in service, not rebuilt): this machine has no Google account,
// so signing in fails with SIGN_IN_REQUIRED, unless a test's own call to setAccount gives one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** CommonStatusCodes.SIGN_IN_REQUIRED: there is no account to sign in with. */
    public static final int SIGN_IN_REQUIRED = 4;

    private static GoogleSignInAccount account;
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    /** The account the sign-in screen gives; only tests call this. */
    public static void setAccount(GoogleSignInAccount testAccount) {
        account = testAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
        }
        signedIn = account;
        return Tasks.forResult(account);
    }
}
