/*
 * Lazily creates one Handler bound to the main Looper and returns that same instance on every
 * later call; synchronized so two first calls cannot each create one.
 */
package com.zenletia.internal.sdk.base;

import android.os.Handler;
import android.os.Looper;

/**
 * The shared Handler of the main thread.
 */
public class MainHandler {
    private static Handler handler;

    public static synchronized Handler get() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
