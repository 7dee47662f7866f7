/*
 * Adapts a TradPlus TPSplash ad to AdSlot, starting the load into the activity's content view as
 * soon as it is built. Listener events are relayed to optional runnables: a loaded ad calls
 * onLoaded, while both a failed load and a closed ad call onClosed.
 */
package com.zenletia.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

public class TradPlusSlot implements AdSlot {
    public TPSplash splashAd;
    public Runnable onShown;
    public Runnable onClosed;
    public Runnable onLoaded;

    public TradPlusSlot(Activity activity,
                        String placementId) {
        splashAd = new TPSplash(activity, placementId);
        // The runnables are read when each event fires, so setters called after construction apply
        // to events that arrive later.
        splashAd.setAdListener(new SplashAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }

            @Override
            public void onAdLoadFailed(TPAdError tpAdError) {
                // A failed load is reported like a close, so onClosed alone cannot tell the two
                // apart.
                if (onClosed != null) {
                    onClosed.run();
                }
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        });
        ViewGroup container = activity.findViewById(android.R.id.content);
        splashAd.loadAd(container);
    }

    @Override
    public boolean isReady() {
        return splashAd.isReady();
    }

    @Override
    public void show() {
        // When the ad is not ready nothing is shown and onShown does not run.
        if (splashAd.isReady()) {
            splashAd.showAd();
            if (onShown != null) {
                onShown.run();
            }
        }
    }

    @Override
    public void release() {}

    public void setOnShown(Runnable onShown) {
        this.onShown = onShown;
    }

    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    public void setOnLoaded(Runnable onLoaded) {
        this.onLoaded = onLoaded;
    }
}
