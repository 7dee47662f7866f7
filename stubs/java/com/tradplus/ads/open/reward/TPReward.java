// Stands in for the TradPlus ad SDK's rewarded ad: loads at once (ready on the main looper); a show reports
// impression, reward and close.
package com.tradplus.ads.open.reward;

import android.app.Activity;

import com.tradplus.ads.open.FullScreenAd;

public class TPReward extends FullScreenAd<RewardAdListener> {

    public TPReward(Activity activity, String unitId, boolean autoLoad) {
        super(unitId, autoLoad);
    }

    @Override
    protected void onLoaded() {
        listener.onAdLoaded(info);
    }

    @Override
    protected void onShown() {
        listener.onAdImpression(info);
        listener.onAdReward(info);
        listener.onAdClosed(info);
    }
}
