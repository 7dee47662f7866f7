/*
 * Shows one ad slot as a splash page and, once the ad is done, counts the showing and moves on.
 * applyLayout shows the ad and marks the page shown so AdChain.nextPage skips it; recordAndNext
 * raises the stored show count for placementKey, then opens the chain's next ready page or ends
 * the splash.
 */
package com.zenletia.splash;

import com.zenletia.internal.sdk.tpwel.LaunchRecordStore;
import com.zenletia.internal.sdk.tpwel.bean.LaunchRecord;
import com.zenletia.sdk.tpwel.SplashManager;

/**
 * A splash page that shows one ad slot.
 */
public class AdSplashPage<T extends AdSlot> extends BasePage {

    public String placementKey;
    public T adSlot;
    public AdChain chain;
    public boolean shown;

    public AdSplashPage(AdChain chain, String placementKey,
                        T adSlot) {
        super(chain.activity);
        this.placementKey = placementKey;
        this.adSlot = adSlot;
        this.chain = chain;
    }

    @Override
    public void applyLayout() {
        super.applyLayout();
        showAd();
    }

    /**
     * Marks this page as shown and shows its ad.
     */
    public void showAd() {
        // Set before show, so nextPage skips this page even if the slot displays nothing.
        shown = true;
        adSlot.show();
    }

    @Override
    public void release() {
        super.release();
        adSlot.release();
    }

    public void recordAndNext() {
        LaunchRecord record = LaunchRecordStore.getInstance().getRecord(placementKey);
        if (record != null) {
            // Example: a stored count of 2 is saved as 3; with no record nothing is stored.
            int count = record.showCount + 1;
            LaunchRecordStore.getInstance().setShowCount(placementKey, count);
        }

        AdSplashPage nextPage = chain.nextPage();
        if (nextPage == null) {
            SplashManager.getInstance().onSplashFinished(activity);
        } else {
            chain.activity.showPage(nextPage);
        }
    }
}
