// Part of the stand-in for the TradPlus ad SDK (not one of its classes): the calls its interstitial and
// rewarded ads share here. The ad scenario is not tracked.
package com.tradplus.ads.open;

import android.app.Activity;

public abstract class FullScreenAd<L> extends StandInAd<L> {

    protected FullScreenAd(String unitId, boolean autoLoad) {
        super(unitId, autoLoad);
    }

    public void entryAdScenario(String sceneId) {
    }

    public void loadAd() {
        load();
    }

    /**
     * The activity is ignored and nothing appears on screen, whereas TradPlus displays the ad over
     * it.
     */
    public void showAd(Activity activity, String sceneId) {
        show();
    }
}
