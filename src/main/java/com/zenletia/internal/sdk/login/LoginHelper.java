/*
 * Implements the LoginManager2 API by keeping the registered LoginProviders, the listener list,
 * the current UserInfo and a state code. Server logins are HttpClient posts to
 * SdkConstants.TIT_API_URL, and their results go through notifySuccess or notifyError, which fan
 * out to every LoginCallback. A successful account login saves its username and password through
 * FeatureRegistry so that silentLogin can replay them, which means FeatureRegistry.init must have
 * run first. The static helpers turn HTTP errors and response data into ErrorInfo and UserInfo,
 * and report failures.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.login.provider.LoginDialog;
import com.zenletia.login.provider.LoginProvider;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.util.ErrorReporter;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The login module: providers, listeners, the logged-in user and the server calls.
 */
public class LoginHelper extends LoginManager2 {
    /**
     * notifySuccess writes these preference keys and silentLogin reads them back.
     */
    private static final String KEY_USERNAME = "login.lastUsername";
    private static final String KEY_PASSWORD = "login.lastPassword";

    /**
     * Kept in registration order; getProvider returns the first provider with a matching type, so
     * a later provider with the same type is never returned.
     */
    private final List<LoginProvider> providers = new ArrayList<>();
    /**
     * Every fan-out loops over a copy, so a callback may add or remove listeners during the loop
     * without a ConcurrentModificationException.
     */
    private final List<LoginCallback> callbacks = new ArrayList<>();
    /**
     * Null until a login succeeds; isLoggedIn and checkPermission depend only on this field.
     */
    private UserInfo user;
    // 1 when idle, else the type of the running provider
    private int state = 1;

    public void addProvider(LoginProvider provider) {
        providers.add(provider);
    }

    /** Called once the server's Init config is in. */
    public void init(Context context) {
        // Before any login, toggling this feature does nothing. After a login, it sets the current
        // user's no-ads flag and sends onUserUpdated to every listener.
        FeatureRegistry.getInstance().register("user.noAds", new FeatureRegistry.Feature() {
            @Override
            public void setEnabled(boolean enabled) {
                if (user != null) {
                    user.setNoAds(enabled);
                    for (LoginCallback callback : new ArrayList<>(callbacks)) {
                        callback.onUserUpdated(user);
                    }
                }
            }
        });
        // Only the providers added before init are initialized here.
        for (LoginProvider provider : providers) {
            provider.init(context);
        }
    }

    public LoginProvider getProvider(int type) {
        for (LoginProvider provider : providers) {
            if (provider.type == type) {
                return provider;
            }
        }
        return null;
    }

    public int getState() {
        return state;
    }

    /** Going back to 1 from a provider's type tells listeners onStart. */
    public void setState(int state) {
        // Only a change from some other value to 1 fires onStart. For example, 3 then 1 fires it
        // once, while 1 then 1, or 1 then 3, fires nothing.
        int old = this.state;
        this.state = state;
        if (state == 1 && old != 1) {
            for (LoginCallback callback : new ArrayList<>(callbacks)) {
                callback.onStart();
            }
        }
    }

    public void notifySuccess(UserInfo info) {
        // Sets state directly instead of calling setState, so a successful login returns to idle
        // without firing onStart.
        user = info;
        state = 1;
        // Only an account login is kept for silent login; a platform login clears it.
        boolean account = info.getPlat() == 1;
        FeatureRegistry.getInstance().putString(KEY_USERNAME, account ? info.getUsername() : null);
        FeatureRegistry.getInstance().putString(KEY_PASSWORD, account ? info.getPassword() : null);
        for (LoginCallback callback : new ArrayList<>(callbacks)) {
            callback.onSuccess(info);
        }
    }

    public void notifyError(ErrorInfo error) {
        for (LoginCallback callback : new ArrayList<>(callbacks)) {
            callback.onError(error);
        }
    }

    public void onLoginCanceled() {
        for (LoginCallback callback : new ArrayList<>(callbacks)) {
            callback.onCancel();
        }
    }

    @Override
    public void addCallback(LoginCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(LoginCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public boolean isLoggedIn() {
        return user != null;
    }

    @Override
    public UserInfo getUserInfo() {
        return user;
    }

    @Override
    public void login(Activity activity) {
        // Returns right after showing the dialog and does not wait for its outcome.
        new LoginDialog(activity).show();
    }

    @Override
    public void silentLogin() {
        // Returns without any request when either stored value is missing or empty, for example
        // after a platform login has cleared them.
        String username = FeatureRegistry.getInstance().getString(KEY_USERNAME);
        final String password = FeatureRegistry.getInstance().getString(KEY_PASSWORD);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        // On failure every listener gets the error and the error reporter gets a report; on
        // success a UserInfo is built from the response data.
        HttpClient.getInstance().newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .addParam("func", "Login")
                .addParam("plat_type", 1L)
                .addParam("username", username)
                .addParam("password", password)
                .callback(new HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        notifyError(toErrorInfo(error));
                        reportResult("Login", error);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        UserInfo info = toUserInfo(response.data);
                        // toUserInfo never sets a password, so the one just sent is put back;
                        // notifySuccess then saves it again for the next silent login.
                        info.setPassword(password);
                        notifySuccess(info);
                    }
                })
                .execute();
    }

    @Override
    public boolean checkPermission(String pid, int plat) {
        // True only when a user is logged in and both plat and pid match; TextUtils.equals treats
        // two null pids as equal.
        return user != null && user.getPlat() == plat && TextUtils.equals(user.getPid(), pid);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every provider sees every result, and looping over a copy lets a provider change the
        // list while handling one.
        for (LoginProvider provider : new ArrayList<>(providers)) {
            provider.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void showError(Context context, ErrorInfo error) {
        Toast.makeText(context, error.getMsg(), Toast.LENGTH_SHORT).show();
    }

    public static ErrorInfo toErrorInfo(HttpError error) {
        ErrorInfo info = new ErrorInfo();
        // error.code is a string. Anything that does not parse as an int, such as null or
        // "timeout", leaves the code at 0.
        int code = 0;
        try {
            code = Integer.parseInt(error.code);
        } catch (NumberFormatException e) {
            // not a number: 0
        }
        info.setCode(code);
        info.setMsg(error.message);
        info.setThrowable(error.cause);
        return info;
    }

    /**
     * A missing plat_type or no_ads defaults to 0 through asInt(0), and any nonzero no_ads turns
     * no-ads on.
     */
    public static UserInfo toUserInfo(HttpResponseData data) {
        UserInfo info = new UserInfo();
        info.setPid(data.get("pid").asString());
        info.setPlat(data.get("plat_type").asInt(0));
        info.setUsername(data.get("username").asString());
        info.setNoAds(data.get("no_ads").asInt(0) != 0);
        return info;
    }

    /** Reports a failed server call. */
    public static void reportResult(String func, HttpError error) {
        // A null error reports nothing. Otherwise the numeric code (0 when not numeric) is passed
        // on, and the exception message starts with the function name, for example "Login failed:
        // " followed by the error message.
        if (error != null) {
            ErrorReporter.getInstance().report(toErrorInfo(error).getCode(), 0, func,
                    new Exception(func + " failed: " + error.message, error.cause));
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** An account name is letters and digits, or an email. */
    public static boolean isValidUsername(String username) {
        // Accepts one or more ASCII letters and digits, or a valid email. So "abc123" passes,
        // while "abc_123" and "" fail both tests.
        return username != null && (username.matches("[a-zA-Z0-9]+") || isValidEmail(username));
    }

    /** Logs in on the server with a third-party account; the answer goes to the callback. */
    public static void loginWithPlatform(int type, String nick, String token, String platformId,
                                         String email, String icon, final LoginCallback callback) {
        // Does not touch user, state or the listener list, so only the given callback hears the
        // result, and on failure the error is reported before the callback runs.
        HttpClient.getInstance().newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .addParam("func", "PlatLogin")
                .addParam("plat_type", type)
                .addParam("nick", nick)
                .addParam("token", token)
                .addParam("plat_id", platformId)
                .addParam("email", email)
                .addParam("icon", icon)
                .callback(new HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        reportResult("PlatLogin", error);
                        callback.onError(toErrorInfo(error));
                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        callback.onSuccess(toUserInfo(response.data));
                    }
                })
                .execute();
    }
}
