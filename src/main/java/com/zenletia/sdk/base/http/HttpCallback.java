/*
 * HttpRequest.deliver calls exactly one of these per executed request that has a callback.
 */
package com.zenletia.sdk.base.http;

/**
 * The answer of a request, on the main thread.
 */
public interface HttpCallback {
    void onFailure(HttpRequest request, HttpError error);

    void onSuccess(HttpRequest request, HttpResponse response);
}
