package com.zenletia.splash;

/**
 * An ad that a splash page can show.
 */
public interface AdSlot {
    boolean isReady();
    void show();
    /**
     * Frees the ad's resources; AdSplashPage.release calls it when its page is released.
     */
    void release();
}
