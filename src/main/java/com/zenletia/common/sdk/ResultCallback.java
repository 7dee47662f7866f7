/*
 * Callback that receives one result of type T through onResult.
 */
package com.zenletia.common.sdk;

public interface ResultCallback<T> {
    void onResult(T result);
}
