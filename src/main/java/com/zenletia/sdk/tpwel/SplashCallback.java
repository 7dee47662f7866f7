/*
 * SplashManager calls it just before it finishes the splash activity.
 */
package com.zenletia.sdk.tpwel;

public interface SplashCallback {
    void onSplashFinished(ZenletiaSplashActivity activity);
}
