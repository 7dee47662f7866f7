// Stands in for the TradPlus ad SDK's splash listener: the events the app's splash slot handles.
package com.tradplus.ads.open.splash;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;

public interface SplashAdListener {
    void onAdLoaded(TPAdInfo info, TPBaseAd ad);

    void onAdLoadFailed(TPAdError error);

    void onAdClosed(TPAdInfo info);
}
