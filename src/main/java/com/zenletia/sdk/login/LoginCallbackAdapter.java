/*
 * Every LoginCallback method has an empty body here. A subclass overrides only the events it cares
 * about and can ignore the rest, including any methods it does not need.
 */
package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class LoginCallbackAdapter implements LoginCallback {
    @Override
    public void onStart() {
    }

    @Override
    public void onError(ErrorInfo error) {
    }

    @Override
    public void onSuccess(UserInfo user) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onUserUpdated(UserInfo user) {
    }
}
