// Stand-in for a Google account that signed in.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Built directly here, unlike the real account; each getter returns exactly what was passed in.
 */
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

    public String getDisplayName() {
        return name;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photo;
    }
}
