/*
 * Signs in through Google Sign-In and turns the resulting account into a platform login through
 * LoginHelper. init reads the web client id from manifest meta-data and builds the client; without
 * that id, startLogin fails at once. startLogin either reuses the last signed-in account or
 * launches the sign-in activity, whose result arrives through onActivityResult. The activity and
 * callback are kept between these calls and cleared once a result is delivered, and every failure
 * calls onError followed by onStart.
 */
package com.zenletia.login.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.zenletia.common.sdk.SdkManager;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.base.util.ErrorReporter;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class GoogleLoginProvider extends LoginProvider {
    /**
     * Passed to the constructor; onActivityResult ignores results that carry any other code.
     */
    public int requestCode;
    public Logger logger = new Logger("GoogleLogin");
    /**
     * Stays null when the meta-data is missing, which makes startLogin fail and signOut do
     * nothing.
     */
    public GoogleSignInClient googleClient;

    public Context context;
    public Activity activity;
    public LoginCallback callback;

    public GoogleLoginProvider(int requestCode) {
        super(2);
        this.requestCode = requestCode;
    }

    /**
     * 判断google sdk是否可用
     */
    public static boolean isSdkAvailable() {
        // Returns false when the Google sign-in class cannot be loaded, for example when that
        // library is not packaged with the app.
        ClassLoader loader = GoogleLoginProvider.class.getClassLoader();
        try {
            loader.loadClass("com.google.android.gms.auth.api.signin.GoogleSignIn");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        String webClientId = SdkManager.getMetaData(context, "com.zenletia.sdk.login.gwcid");

        if (TextUtils.isEmpty(webClientId)) {
            logger.warn("meta-data[com.zenletia.sdk.login.gwcid] not found", null);
            return;
        }
        //构建认证选项
        GoogleSignInOptions opt = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        //认证客户端
        googleClient = GoogleSignIn.getClient(context, opt);
    }

    @Override
    public boolean isLoggedIn() {
        // Uses the context stored by init, so init must run first.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null;
    }

    @Override
    public void startLogin(Activity activity, LoginCallback callback) {
        // The callback is not stored on this path; onError and then onStart are sent directly, and
        // onStart lets the caller reset its UI.
        if (googleClient == null) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(0);
            info.setMsg("Google sign in client not config.");
            logger.error(info.getMsg());
            callback.onError(info);
            callback.onStart();
            return;
        }

        this.activity = activity;
        this.callback = callback;

        // A cached account skips the sign-in screen and goes straight to the platform login.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            logger.info("Request google login...");
            Intent signInIntent = googleClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, requestCode);
        } else {
            logger.info("Google have been logged, use last login info.");
            handleAccount(account);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);

        // Only a result with this request code, coming from the activity that started the login
        // while a callback is pending, is handled; all others pass through untouched.
        if (requestCode != this.requestCode
                || activity != this.activity
                || callback == null) {
            return;
        }
        logger.info("onActivityResult:resultCode=" + resultCode);
        //在这里处理返回结果
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            Exception e = task.getException();
            // A completed task with no exception can still yield no account, and that case is then
            // reported as an error.
            if (e == null) {
                //登录成功,获取账号信息
                GoogleSignInAccount account = task.getResult();
                if (account != null) {
                    //处理账号
                    handleAccount(account);
                    return;
                }
                e = new Exception("Can't get google account info.");
            }

            //报告错误
            ErrorReporter.getInstance().report(501, 406, "sdk_exception", e);
            // ErrorReporter receives the failure before the callback is told about it.
            handleError(e);
        } catch (Exception e) {
            //登录失败,报告错误
            ErrorReporter.getInstance().report(501, 406, "sdk_exception", e);

            // Reached when reading the task throws; it reports the failure like handleError but
            // leaves the code unset.
            ErrorInfo info = new ErrorInfo();
            info.setMsg(e.getMessage());
            info.setThrowable(e);
            callback.onError(info);
            callback.onStart();
            this.activity = null;
            callback = null;
        }
    }

    @Override
    public void signOut() {
        if (googleClient != null) {
            googleClient.signOut();
        }
    }

    /**
     * Sends the Google identity fields to LoginHelper under this provider's type, with the photo
     * URL as a string or null.
     */
    private void handleAccount(GoogleSignInAccount account) {
        LoginHelper.loginWithPlatform(type, account.getDisplayName(),
                account.getIdToken(),
                account.getId(),
                account.getEmail(),
                account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString(),
                new LoginCallbackAdapter() {
                    @Override
                    public void onError(ErrorInfo error) {
                        logger.error("fast login failed.", error.getThrowable());
                        // The callback is forwarded only while both activity and callback are
                        // still set, and both are cleared afterwards, so a result arriving after
                        // one has been delivered is dropped.
                        if (activity != null && callback != null) {
                            callback.onError(error);
                            callback.onStart();
                            activity = null;
                            callback = null;
                        }
                    }

                    @Override
                    public void onSuccess(UserInfo info) {
                        logger.info("login success, pid:" + info.getPid());
                        if (activity != null && callback != null) {
                            callback.onSuccess(info);
                            callback = null;
                            activity = null;
                        }
                    }
                });
    }

    /**
     * Assumes callback is set; it is reached only from onActivityResult after the guard there.
     */
    private void handleError(Throwable e) {
        logger.error("login failed", e);
        ErrorInfo info = new ErrorInfo();
        info.setMsg(e.getLocalizedMessage());
        info.setThrowable(e);
        info.setCode(0);
        callback.onError(info);
        callback.onStart();
        activity = null;
        callback = null;
    }
}
