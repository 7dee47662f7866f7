/*
 * Five events of one login flow. LoginCallbackAdapter gives empty versions so that a listener
 * overrides only what it needs.
 */
package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * Login listener. onStart: the login went back to its start after an error or cancel.
 */
public interface LoginCallback {
    void onStart();

    void onError(ErrorInfo error);

    void onSuccess(UserInfo user);

    void onCancel();

    void onUserUpdated(UserInfo user);
}
