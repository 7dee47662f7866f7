// Stand-in for a Google account that signed in (obfuscated getters as the app calls them).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String name;
    private final String idToken;
    private final String id;
    private final String email;
    private final Uri photo;

    public GoogleSignInAccount(String name, String idToken, String id, String email, Uri photo) {
        this.name = name;
        this.idToken = idToken;
        this.id = id;
        this.email = email;
        this.photo = photo;
    }

    /** Display name. */
    public String K() {
        return name;
    }

    /** Id token. */
    public String V() {
        return idToken;
    }

    /** Account id. */
    public String O() {
        return id;
    }

    /** Email. */
    public String h() {
        return email;
    }

    /** Photo. */
    public Uri g() {
        return photo;
    }
}
