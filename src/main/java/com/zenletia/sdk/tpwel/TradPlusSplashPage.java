/*
 * Passes the chain, the slot and SplashManager's placementId to AdSplashPage. The placementId is
 * read once, at construction, so setOpenAdUnitId must run before the page is built. The slot's
 * close handler then calls recordAndNext.
 */
package com.zenletia.sdk.tpwel;

import com.zenletia.splash.AdChain;
import com.zenletia.splash.AdSplashPage;
import com.zenletia.splash.TradPlusSlot;

/**
 * The splash ad page of the TradPlus placement; closing the ad counts the show and moves on.
 */
public class TradPlusSplashPage extends AdSplashPage<TradPlusSlot> {

    public TradPlusSplashPage(AdChain chain, TradPlusSlot slot) {
        super(chain, SplashManager.getInstance().placementId, slot);
        slot.setOnClosed(new Runnable() {
            @Override
            public void run() {
                recordAndNext();
            }
        });
    }
}
