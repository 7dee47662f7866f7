/*
 * Base class for platform logins: each provider has a fixed type that LoginDialog uses to look it
 * up and to mark a running login. onActivityResult ignores results by default.
 */
package com.zenletia.login.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenletia.sdk.login.LoginCallback;

public abstract class LoginProvider {
    public final int type;

    public LoginProvider(int type) {
        this.type = type;
    }

    public abstract void init(Context context);

    public abstract boolean isLoggedIn();

    public abstract void startLogin(Activity activity, LoginCallback callback);

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    public abstract void signOut();
}
