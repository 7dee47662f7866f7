/*
 * Signs a user in through the Twitter SDK and passes the resulting Twitter session to the platform
 * login helper. init creates authClient only when both config values are non-empty. startLogin
 * stores the activity and callback, then either reuses the active Twitter session or runs the SDK
 * authorize flow, whose result comes back through onActivityResult into sessionCallback. Both
 * paths meet in loginWithSession. Each callback that reports an outcome clears activity and
 * loginCallback, so a result that arrives after the login has ended is dropped.
 */
package com.zenletia.login.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.sdk.base.util.ErrorReporter;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterLogin extends LoginProvider {
    /**
     * Stays null until init finds both config values, and startLogin uses that null to report the
     * "not config" error.
     */
    public TwitterAuthClient authClient;

    public Activity activity;
    public LoginCallback loginCallback;
    /**
     * One instance serves every authorize call, and the activity and callback checks drop a result
     * that arrives when no login is pending.
     */
    public Callback<TwitterSession> sessionCallback = new Callback<TwitterSession>() {

        @Override
        public void success(Result<TwitterSession> result) {
            if (activity != null && loginCallback != null) {
                loginWithSession(result.data);
            }
        }

        @Override
        public void failure(TwitterException exception) {
            // The failure is reported even when no login is pending, before the guard below.
            ErrorReporter.getInstance().report(501, 406, "sdk_exception", exception);
            if (activity != null && loginCallback != null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setMsg(exception.getMessage());
                errorInfo.setThrowable(exception);
                errorInfo.setCode(0);
                loginCallback.onError(errorInfo);
                loginCallback.onStart();
                activity = null;
                loginCallback = null;
            }
        }
    };

    public TwitterLogin() {
        super(4);
    }

    @Override
    public void init(Context context) {
        // If either value is empty, init returns before Twitter.initialize, so authClient stays
        // null.
        String key = FeatureRegistry.getInstance().getConfig().get("twitter_key").asString();
        String token = FeatureRegistry.getInstance().getConfig().get("twitter_token").asString();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(token)) {
            return;
        }
        TwitterConfig config = new TwitterConfig.Builder(context)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(key, token))
                .debug(true)
                .build();
        Twitter.initialize(config);
        authClient = new TwitterAuthClient();
    }

    @Override
    public boolean isLoggedIn() {
        // Checks only the Twitter session kept by the SDK, not the platform login made through
        // loginWithSession.
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    @Override
    public void signOut() {
        // Clears only the Twitter session, so the next startLogin goes through authorize again.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Forwards the result only for the activity that started the login, and only while a
        // callback is still waiting.
        if (activity == this.activity && loginCallback != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startLogin(Activity activity, LoginCallback loginCallback) {
        // This early error does not store the callback; like the other errors it ends with
        // onStart, so the caller goes back to idle.
        if (authClient == null) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setCode(0);
            errorInfo.setMsg("Twitter not config.");
            loginCallback.onError(errorInfo);
            loginCallback.onStart();
            return;
        }
        // These are stored before authorize so the guards in sessionCallback pass. A second
        // startLogin replaces them, and the first caller then gets no result.
        this.activity = activity;
        this.loginCallback = loginCallback;

        TwitterCore twitterCore = TwitterCore.getInstance();
        TwitterSession session = twitterCore.getSessionManager().getActiveSession();
        // With a session already active, the authorization screen is skipped and the login goes
        // straight to the platform.
        if (session == null) {
            authClient.authorize(activity, sessionCallback);
        } else {
            loginWithSession(session);
        }
    }

    /**
     * The numeric user id is sent as text, so 12345 becomes "12345". The two trailing arguments
     * are always empty strings.
     */
    private void loginWithSession(TwitterSession twitterSession) {
        String userName = twitterSession.getUserName();
        String token = twitterSession.getAuthToken().token;
        String userId = String.valueOf(twitterSession.getUserId());
        com.zenletia.internal.sdk.login.LoginHelper.loginWithPlatform(type, userName, token, userId, "", "", new LoginCallbackAdapter() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Clearing the fields after success stops a later duplicate callback from reaching
                // the caller.
                if (activity != null && loginCallback != null) {
                    loginCallback.onSuccess(userInfo);
                    activity = null;
                    loginCallback = null;
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                if (activity != null && loginCallback != null) {
                    loginCallback.onError(errorInfo);
                    loginCallback.onStart();
                    activity = null;
                    loginCallback = null;
                }
            }
        });
    }

    /**
     * Probes for the SDK by loading TwitterCore by name. A missing class gives false instead of an
     * exception.
     */
    public static boolean isTwitterAvailable() {
        try {
            TwitterLogin.class.getClassLoader().loadClass("com.twitter.sdk.android.core.TwitterCore");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
