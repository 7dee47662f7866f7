/*
 * Shows a fast-registered account's username and password, counts down four seconds on the login
 * button, and then logs in with them unless the user has already pressed it. performLogin posts
 * the Login request and reports the result to the LoginHelper singleton as success or error. The
 * button and the timer share tryCount, so only an untouched dialog logs in by itself, and onStop
 * cancels the timer. After the first layout, the dialog's pixels are captured once and passed to
 * PictureSaver.
 */
package com.zenletia.login.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.ui.ProgressDialog;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class AutoLoginDialog extends BaseLoginDialog {
    public String username;
    public String password;
    public Button login;
    /**
     * Counts login attempts; the timer's onFinish reads it and logs in only while it is still
     * zero.
     */
    public int tryCount;
    public CountDownTimer timer;

    /**
     * Every call, whether from a press or from the timer, raises tryCount first, so a countdown
     * that finishes after a press never starts a second request.
     */
    private void performLogin() {
        tryCount++;
        // Stays disabled until the request ends; only the failure path enables it again, because
        // success dismisses the dialog.
        login.setEnabled(false);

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
                        login.setEnabled(true);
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
                        // The password sent with the request is attached to the user info before
                        // success is reported.
                        info.setPassword(password);
                        helper.notifySuccess(info);
                    }
                })
                .execute();
    }

    public AutoLoginDialog(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindCancelListener();
        setContentView(R.layout.zenletia_login_dialog_login2);

        TextView usernameTextView = findViewById(R.id.zenletia_username);
        TextView passwordTextView = findViewById(R.id.zenletia_password);

        usernameTextView.setText(username);
        passwordTextView.setText(password);

        login = findViewById(R.id.zenletia_login);
        login.setOnClickListener(v -> performLogin());
        // Runs for four seconds and ticks each second; the label has the remaining seconds
        // appended while seconds is positive.
        timer = new CountDownTimer(4000, 1000) {
            int seconds = 4;

            {
                // Runs during construction, so the button reads the login label followed by 4
                // before the first tick.
                updateText();
            }

            // For example, with seconds at 2 the button shows the label with 2 appended; at 0 it
            // shows the label alone.
            void updateText() {
                String text = getContext().getString(R.string.zenletia_login_btn_login);
                if (seconds > 0) {
                    text += seconds;
                }

                login.setText(text);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                seconds--;
                updateText();
            }

            @Override
            public void onFinish() {
                seconds = 0;
                updateText();
                // Skipped when the user has already pressed login, because performLogin has then
                // raised tryCount to at least 1.
                if (tryCount == 0) {
                    performLogin();
                }
            }
        }.start();

        final View dialogView = getDialogView();

        // 布局完成后截取对话框画面并保存
        ViewTreeObserver observer = dialogView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Bitmap bitmap;

                // From API 26, PixelCopy reads the window's rendered pixels inside the view's
                // rectangle in window coordinates; older versions fall back to the view's drawing
                // cache.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int[] locations = new int[2];
                    dialogView.getLocationInWindow(locations);
                    int width = dialogView.getWidth();
                    int height = dialogView.getHeight();
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Rect rect = new Rect(locations[0], locations[1], locations[0] + width, locations[1] + height);
                    // The Handler is created on the thread running the layout callback, so the
                    // copy result is delivered there; a failed copy frees the bitmap instead of
                    // saving it.
                    PixelCopy.request(getWindow(), rect, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            if (copyResult == PixelCopy.SUCCESS) {
                                new PictureSaver(bitmap).savePicture();
                            } else {
                                bitmap.recycle();
                            }
                        }
                    }, new Handler());
                } else {
                    dialogView.setDrawingCacheBackgroundColor(Color.WHITE);//添加背景色
                    dialogView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    dialogView.setDrawingCacheEnabled(true);//从视图树中开启创建该视图的可绘制缓存的功能
                    dialogView.buildDrawingCache();//创建视图的绘制缓存位图
                    // 调用getDrawingCache得到BitMap对象
                    bitmap = Bitmap.createBitmap(dialogView.getDrawingCache());
                    new PictureSaver(bitmap).savePicture();
                    // 释放位图
                    dialogView.destroyDrawingCache();
                    // Turning the cache off again returns the view to normal drawing after the
                    // single capture.
                    dialogView.setDrawingCacheEnabled(false);//关闭视图树中视图的缓存
                }

                // Removed after the first call so the capture happens once, not on every later
                // layout pass such as the button text changing on each tick.
                dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled or dismissed dialog does not log in when the countdown ends.
        timer.cancel();
    }
}
