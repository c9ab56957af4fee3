// Stands in for Google Sign-In (com.google.android.gms:play-services-auth), which Maven Central does
// not serve: the client for an activity, and the account read back from the sign-in screen's result
// Intent. The screen answers with the extras named here: the account id and id token when the user
// chose an account, else a status code.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    /** Result extras: the chosen account's id and id token, or the status code of a failure. */
    public static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";
    public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";
    public static final String EXTRA_STATUS = "googleSignInStatus";

    private static final int INTERNAL_ERROR = 8;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * A finished Task: the account when the Intent names one, else an ApiException with the
     * Intent's status (SIGN_IN_CANCELLED when it has none, INTERNAL_ERROR without an Intent).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(INTERNAL_ERROR));
        }
        String id = data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id != null && !data.hasExtra(EXTRA_STATUS)) {
            return new Task<>(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN)), null);
        }
        int status = data.getIntExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        return new Task<>(null, new ApiException(status));
    }
}
