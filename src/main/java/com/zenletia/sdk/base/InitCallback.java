/*
 * Receives the SDK init outcome: success with a config flag, or the Throwable and a message.
 */
package com.zenletia.sdk.base;

public interface InitCallback {
    /**
     * @param success true when the server's config came, false when the SDK runs without it
     */
    void onInitSuccess(boolean success);

    void onInitError(Throwable throwable, String msg);
}
