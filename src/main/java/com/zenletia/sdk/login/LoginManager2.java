/*
 * An abstract facade: getInstance creates the single implementation on its first call, under the
 * class lock, and callers use only the abstract methods. These cover listener registration, login
 * state and the current UserInfo, the interactive and silent login paths, the per-user check, and
 * the host activity's onActivityResult arguments, passed through unchanged.
 */
package com.zenletia.sdk.login;

import android.app.Activity;
import android.content.Intent;

import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * The login API; its one instance is the LoginHelper.
 */
public abstract class LoginManager2 {
    private static LoginManager2 instance;

    public static synchronized LoginManager2 getInstance() {
        if (instance == null) {
            instance = new LoginHelper();
        }
        return instance;
    }

    public abstract void addCallback(LoginCallback callback);

    public abstract void removeCallback(LoginCallback callback);

    public abstract boolean isLoggedIn();

    public abstract UserInfo getUserInfo();

    /** Shows the login dialog. */
    public abstract void login(Activity activity);

    /** Logs in with the saved account, if one is saved. */
    public abstract void silentLogin();

    /** True when that user is the one logged in. */
    public abstract boolean checkPermission(String pid, int plat);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
