// Stands in for the TradPlus ad SDK's interstitial ad: loads at once (ready on the main looper); a show reports
// impression and close.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;

import com.tradplus.ads.open.FullScreenAd;

public class TPInterstitial extends FullScreenAd<InterstitialAdListener> {

    public TPInterstitial(Activity activity, String unitId, boolean autoLoad) {
        super(unitId, autoLoad);
    }

    @Override
    protected void onLoaded() {
        listener.onAdLoaded(info);
    }

    @Override
    protected void onShown() {
        listener.onAdImpression(info);
        listener.onAdClosed(info);
    }
}
