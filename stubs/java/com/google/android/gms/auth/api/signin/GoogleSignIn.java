package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in, a service that is not had here. One local account is signed in at
 * once by SignInStandInActivity; signing out keeps nothing, as nothing stays signed in.
 */
public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "standin.signin.account";
    static final String LOCAL_ACCOUNT = "local@localhost";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The account that the sign-in screen returned, or a failure when it returned none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
