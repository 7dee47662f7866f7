/*
 * Ties purchases to login state. startLogin enables the helper and registers loginListener with
 * LoginManager2, and stop undoes both. startPay either shows a progress dialog and hands the
 * product to PayOrderManager, or it stores the product and asks for a login. The listener later
 * resumes or fails that stored product. startPay does nothing unless startLogin has run and stop
 * has not.
 */
package com.zenletia.pay.cache;

import android.app.Activity;
import android.text.TextUtils;

import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.sdk.base.ui.ProgressDialog;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.sdk.pay.PayApi;

/**
 * Starts a purchase when the user is logged in. Otherwise it keeps the product id in
 * pendingProductId, triggers login, and resumes the purchase when the login listener reports success.
 */
public class LoginPayHelper {

    /**
     * Keeps loginListener from being added twice and gates startPay.
     */
    public boolean started = false;
    public ProgressDialog loadingDialog;
    public Activity activity;
    /**
     * Holds at most one product, so a later startPay made while logged out replaces an earlier
     * one.
     */
    public String pendingProductId;

    public LoginCallback loginListener = new LoginCallbackAdapter() {

        @Override
        public void onStart() {
            // Login providers such as TwitterLogin call onStart after onError, so a waiting
            // product is failed here with "cancel login".
            if (!TextUtils.isEmpty(pendingProductId)) {
                PayApi.getInstance().onFailure(pendingProductId, null, "cancel login");
                pendingProductId = null;
            }
        }

        @Override
        public void onSuccess(UserInfo userInfo) {
            if (!TextUtils.isEmpty(pendingProductId)) {
                // Resumes with the activity saved by startLogin, not the one that first called
                // startPay.
                startPay(activity, pendingProductId);
                pendingProductId = null;
            }
        }

        @Override
        public void onCancel() {
            pendingProductId = null;
        }
    };

    public void startLogin(Activity activity) {
        if (started) {
            return;
        }
        started = true;
        this.activity = activity;
        LoginManager2.getInstance().addCallback(loginListener);
    }

    public void startPay(Activity activity, String productId) {
        if (!started) {
            return;
        }
        // Drops any earlier waiting product before this one is either paid or queued.
        pendingProductId = null;
        if (LoginManager2.getInstance().isLoggedIn()) {
            String pid = PayManager.getCurrentUserId();
            int accountType = PayManager.getCurrentPlatform();
            // Dismisses a dialog left over from an earlier purchase, so only one is ever showing.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.show();
            // All four listener events dismiss the dialog, so it shows only until PayOrderManager
            // reports its first event.
            PayOrderManager.getInstance().pay(activity, productId, pid, accountType, new PayOrderManager.PayListener() {
                @Override
                public void onSuccess(String productId) {
                    dismissDialog();
                }

                @Override
                public void onFailure(String productId, Throwable error, String message) {
                    dismissDialog();
                }

                @Override
                public void onCompleted(String productId) {
                    dismissDialog();
                }

                @Override
                public void onStarted(String productId) {
                    dismissDialog();
                }

            });
        } else {
            pendingProductId = productId;
            LoginManager2.getInstance().login(activity);
        }
    }

    public void stop() {
        if (started) {
            // Unregisters the listener so login results no longer resume or fail a waiting
            // product.
            LoginManager2.getInstance().removeCallback(loginListener);
            started = false;
        }
    }

    public void dismissDialog() {
        if (loadingDialog != null) {
            // Nulling the field lets the later listener events that all call this method pass
            // harmlessly.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
