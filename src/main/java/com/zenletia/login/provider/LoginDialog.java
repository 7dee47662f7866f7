/*
 * Main login dialog, offering account login with input checks, fast registration, and buttons for
 * third-party platform logins. Account login and fast registration post to the same API and differ
 * in the func parameter. Fast registration passes its new credentials to AutoLoginDialog, which
 * performs the login. Platform buttons look up a LoginProvider by type on the LoginHelper
 * singleton and use the helper's state to block concurrent logins. Results always go to
 * LoginHelper as success or error, and the ad_login config decides which platform buttons appear.
 */
package com.zenletia.login.provider;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.ui.ProgressDialog;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginDialog extends BaseLoginDialog {
    /**
     * Set in onCreate; the request callbacks enable them again on failure.
     */
    public Button loginButton;
    public Button autoRegisterButton;
    public Logger logger = new Logger("LoginDialog");

    /**
     * plat is the provider type the button passes (2, 3 or 4). The provider starts only when it
     * exists and the helper's state is 1, the value onStart restores. Setting the state to the
     * provider's type meanwhile blocks a second platform login. Otherwise the progress dialog and
     * the button are restored at once.
     */
    private void loginWithPlatform(final View view, int plat) {
        view.setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.show();
        final LoginHelper helper = (LoginHelper) LoginManager2.getInstance();
        LoginProvider provider = helper.getProvider(plat);
        if (provider != null && helper.getState() == 1) {
            helper.setState(provider.type);
            provider.startLogin(getOwnerActivity(), new LoginCallbackAdapter() {
                @Override
                public void onError(ErrorInfo error) {
                    helper.notifyError(error);
                    LoginHelper.showError(getContext(), error);
                }

                @Override
                public void onSuccess(UserInfo info) {
                    progressDialog.dismiss();
                    dismiss();
                    helper.notifySuccess(info);
                }

                @Override
                public void onStart() {
                    progressDialog.dismiss();
                    view.setEnabled(true);
                    helper.setState(1);
                }
            });
        } else {
            progressDialog.dismiss();
            view.setEnabled(true);
        }
    }

    /**
     * Same request and result handling as AutoLoginDialog's login; success closes this dialog and
     * reports the user with the password that was sent.
     */
    private void sendLoginRequest(String username, String password) {
        loginButton.setEnabled(false);

        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.show();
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
                        progressDialog.dismiss();
                        loginButton.setEnabled(true);
                        LoginHelper helper = (LoginHelper) LoginManager2.getInstance();
                        ErrorInfo info = LoginHelper.toErrorInfo(error);
                        helper.notifyError(info);
                        LoginHelper.showError(getContext(), info);
                        LoginHelper.reportResult("Login", error);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        progressDialog.dismiss();
                        dismiss();

                        LoginHelper helper = (LoginHelper) LoginManager2.getInstance();
                        UserInfo info = LoginHelper.toUserInfo(response.data);
                        info.setPassword(password);
                        helper.notifySuccess(info);
                    }
                })
                .execute();
    }

    /**
     * Requests a new account without any input; on success this dialog closes and AutoLoginDialog
     * shows the returned username and password and logs in after its countdown.
     */
    private void fastRegister() {
        autoRegisterButton.setEnabled(false);

        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.show();
        HttpClient.getInstance().newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .addParam("func", "FastReg")
                .addParam("plat_type", 1L)
                .callback(new HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        progressDialog.dismiss();
                        autoRegisterButton.setEnabled(true);
                        LoginHelper helper = (LoginHelper) LoginManager2.getInstance();
                        ErrorInfo info = LoginHelper.toErrorInfo(error);
                        helper.notifyError(info);
                        LoginHelper.showError(getContext(), info);
                        LoginHelper.reportResult("FastReg", error);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        progressDialog.dismiss();
                        dismiss();
                        String username = response.data.get("username").asString();
                        String password = response.data.get("password").asString();
                        new AutoLoginDialog(getContext(), username, password)
                                .show();
                    }
                })
                .execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindCancelListener();
        setContentView(R.layout.zenletia_login_dialog_login);

        final EditText usernameEditText = findViewById(R.id.zenletia_username);
        // Prefilled from the last stored credentials in FeatureRegistry.
        String username = FeatureRegistry.getInstance().getString("login.lastUsername");
        usernameEditText.setText(username);
        final EditText passwordEditText = findViewById(R.id.zenletia_password);
        String password = FeatureRegistry.getInstance().getString("login.lastPassword");
        passwordEditText.setText(password);
        final ImageButton eyeButton = findViewById(R.id.zenletia_eye);
        loginButton = findViewById(R.id.zenletia_signIn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is used as typed, so spaces around the
                // password fail the check below.
                String username = usernameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    Toast.makeText(getContext(), R.string.zenletia_login_toast_emptyUsernameOrPassword, Toast.LENGTH_SHORT).show();
                    return;
                }

                //校验
                Pattern usernamePattern = Pattern.compile("[a-zA-Z0-9]*");
                Matcher usernameMatcher = usernamePattern.matcher(username);
                Pattern passwordPattern = Pattern.compile("[\\w\\.]*");
                Matcher passwordMatcher = passwordPattern.matcher(password);
                if ((!usernameMatcher.matches() && !LoginHelper.isValidUsername(username))
                        || !passwordMatcher.matches()) {
                    Toast.makeText(getContext(), R.string.zenletia_login_toast_invalidUsernameOrPassword, Toast.LENGTH_SHORT).show();
                    return;
                }

                sendLoginRequest(username, password);
            }
        });
        View forgotButton = findViewById(R.id.zenletia_forget);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ForgetPasswordDialog(getContext()).show();
            }
        });
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hidden-password variation shares bits with the visible one, so the masked
                // value is compared with the whole visible constant rather than tested for
                // non-zero.
                boolean showPassword = (passwordEditText.getInputType()
                        & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                ImageButton b = (ImageButton) v;
                // If the password is visible, this switches back to hidden and shows eye0; if
                // hidden, it switches to visible and shows eye1.
                b.setImageResource(showPassword ? R.drawable.zenletia_login_ic_eye0 : R.drawable.zenletia_login_ic_eye1);
                // The caret position is saved here and restored after the input type changes, so
                // the caret stays where it was.
                int index = passwordEditText.getSelectionEnd();
                passwordEditText.setInputType((showPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_CLASS_TEXT);
                passwordEditText.setSelection(index);
            }
        });
        autoRegisterButton = findViewById(R.id.zenletia_autoRegister);
        autoRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastRegister();
            }
        });
        View bottomView = findViewById(R.id.zenletia_bottom);
        ImageButton google = findViewById(R.id.zenletia_google);
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithPlatform(v, 2);
            }
        });
        ImageButton facebook = findViewById(R.id.zenletia_facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithPlatform(v, 3);
            }
        });
        ImageButton twitter = findViewById(R.id.zenletia_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithPlatform(v, 4);
            }
        });
        // Each entry of the ad_login config array names one login method. Platform buttons are
        // made visible only when listed, and the bottom area appears with the first listed
        // platform.
        HttpResponseData adLoginData = FeatureRegistry.getInstance().getConfig().get("ad_login");
        int len = adLoginData.size();
        for (int i = 0; i < len; i++) {
            // Entries that are not numbers read as 0 and fall into the default branch with a
            // warning.
            int tag = adLoginData.get(i).asInt(0);
            switch (tag) {
                // Account login changes no view here.
                case 1:
                    //账号登录
                    break;

                case 2:
                    //谷歌登录
                    google.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    //facebook登录
                    facebook.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    break;

                case 4:
                    //twitter登录
                    twitter.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    break;

                default:
                    logger.warn("Unknown plat: " + tag, null);
                    break;
            }
        }
    }

    /**
     * The owner activity is recorded because platform providers are started against
     * getOwnerActivity, and their results are matched to that activity.
     */
    public LoginDialog(Activity owner) {
        super(owner);
        setOwnerActivity(owner);
    }
}
