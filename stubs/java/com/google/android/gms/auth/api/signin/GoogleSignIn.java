// Stand-in for Google sign-in: reads the account from the sign-in screen's result Intent and
// remembers it until the client signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Extras of the result Intent that carry the account. */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO = "photo";

    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            // A canceled sign-in fails here with a plain Exception, whereas Play services fails
            // the task with an ApiException that carries a status code.
            return new Task<>(null, new Exception("Sign-in canceled"));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO);
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_NAME),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), photo == null ? null : Uri.parse(photo));
        return new Task<>(lastAccount, null);
    }
}
