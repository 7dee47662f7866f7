// Stands in for the TradPlus ad SDK's splash ad: loads at once (ready on the main looper, nothing is drawn
// into the container); a show reports close.
package com.tradplus.ads.open.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.StandInAd;

public class TPSplash extends StandInAd<SplashAdListener> {

    public TPSplash(Activity activity, String placementId) {
        super(placementId, false);
    }

    public void loadAd(ViewGroup container) {
        load();
    }

    public void showAd() {
        show();
    }

    @Override
    protected void onLoaded() {
        listener.onAdLoaded(info, new TPBaseAd());
    }

    @Override
    protected void onShown() {
        listener.onAdClosed(info);
    }
}
