/*
 * A lazily created singleton whose settings the splash pages read: public fields, plus setters for
 * the same values. Defaults are the BLACK style and a 2000 ms ad wait; placementId stays null
 * until it is set. onSplashFinished is the single exit point that runs the registered callback.
 */
package com.zenletia.sdk.tpwel;

/**
 * Splash settings (ad placement, logo style, ad wait time) and the end of the splash.
 */
public class SplashManager {

    public enum WelStyle { BLUE, RED, BLACK, CYAN }

    private static SplashManager instance;

    public String placementId;
    public WelStyle logoStyle = WelStyle.BLACK;
    public long adWaitMillis = 2000;
    private SplashCallback callback;

    public static synchronized SplashManager getInstance() {
        if (instance == null) {
            instance = new SplashManager();
        }
        return instance;
    }

    public void setOpenAdUnitId(String placementId) {
        this.placementId = placementId;
    }

    public void setWelStyle(WelStyle style) {
        this.logoStyle = style;
    }

    public void setWaitTime(long millis) {
        this.adWaitMillis = millis;
    }

    public void setCallback(SplashCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs the callback, then finishes the splash activity; later calls for a finishing activity do nothing.
     */
    public void onSplashFinished(ZenletiaSplashActivity activity) {
        // Checking before the callback runs keeps a repeated call from running the callback a
        // second time.
        if (activity.isFinishing()) {
            return;
        }
        if (callback != null) {
            callback.onSplashFinished(activity);
        }
        activity.finish();
    }
}
