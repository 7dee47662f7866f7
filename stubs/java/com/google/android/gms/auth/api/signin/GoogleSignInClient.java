// Stand-in for the Google sign-in client: the sign-in screen is the host's, started with getSignInIntent().
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "server_client_id";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The Intent the host's sign-in screen answers with the account in its result. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_CLIENT_ID, options.serverClientId);
    }

    /** Signs out: the last account is forgotten. */
    public void signOut() {
        // Nothing is returned in this stub, while Play services' signOut returns a Task<Void> that
        // completes once sign-out is done.
        GoogleSignIn.lastAccount = null;
    }
}
