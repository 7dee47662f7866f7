/*
 * A lazily created shared instance that owns a cached thread pool. newRequest binds each request
 * to this client, and HttpRequest.execute submits its network work to the package-private executor
 * field.
 */
package com.zenletia.sdk.base.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds requests and runs them on its background threads.
 */
public class HttpClient {
    private static HttpClient instance;

    final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public HttpRequest newRequest() {
        return new HttpRequest(this);
    }
}
