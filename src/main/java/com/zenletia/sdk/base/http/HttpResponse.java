package com.zenletia.sdk.base.http;

import com.zenletia.sdk.base.util.HttpResponseData;

/**
 * A successful answer (code 0).
 */
public class HttpResponse {
    /**
     * The raw answer text.
     */
    public String body;
    /**
     * The answer's "msg".
     */
    public String message;
    /**
     * The answer's "data".
     */
    public HttpResponseData data;
}
