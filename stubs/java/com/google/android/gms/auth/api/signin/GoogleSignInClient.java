/*
 * STAND-IN for Google sign-in (play-services-auth), a sign-in service that is not rebuilt here.
 * The sign-in intent names no screen: whoever hosts the app (a test, the start host) answers it
 * with the picked account, as GoogleSignIn.getSignedInAccountFromIntent reads it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Nothing is kept on this side, so signing out always succeeds.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
