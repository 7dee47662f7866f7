package com.zenletia.splash;

import com.zenletia.sdk.tpwel.ZenletiaSplashActivity;

/**
 * Base class for a page shown in the splash activity.
 */
public class BasePage {
    public ZenletiaSplashActivity activity;
    public int layoutRes;

    public BasePage(ZenletiaSplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the content view only when a subclass assigned a nonzero layoutRes.
     */
    public void applyLayout() {
        if (layoutRes != 0) {
            activity.setContentView(layoutRes);
        }
    }

    public void release() {}
}
