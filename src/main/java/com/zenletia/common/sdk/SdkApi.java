/*
 * Ties one Activity to login, in-app purchase, interstitial and rewarded-video ads, and analytics,
 * reading its settings from the shared SdkConfig. initialize() creates one ad slot for each
 * distinct configured ad unit and registers login and pay callbacks. It also waits for app init to
 * collect pay ids and build a map from test product ids back to product keys. Purchases go out
 * with test ids through toTestProductId, and pay results come back as product keys through
 * toProductKey. The noAds flag, taken from the logged-in user, suppresses interstitials and tears
 * down the banner. initialize() must run before the show and purchase calls, and
 * removePayListener() undoes its registrations.
 */
package com.zenletia.common.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.login.LoginCallback;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.sdk.pay.PurchaseListener;
import com.zenletia.sdk.pay.PayApi;
import com.zenletia.sdk.pay.ProductManager;
import com.zenletia.sdk.pay.bean.ProductInfo;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * Only code in the same package can construct it; config is read once from the SdkManager
 * singleton at construction and shared by every method and inner slot.
 */
public class SdkApi {
    Activity activity;
    protected SdkConfig config;
    private int retryIntervalMs = 1000;
    private TPBanner banner;
    private String bannerAdUnit;
    private String testGroup;
    /**
     * Keyed by ad unit id, not by placement, so placements that map to the same unit share one
     * slot and its showing state.
     */
    private Map<String, InterstitialAdSlot> interstitialAds = new HashMap<>();
    private Map<String, RewardAdSlot> rewardVideoAds = new HashMap<>();
    /**
     * Keyed by the placement string passed to showInterstitialAd; written when an interstitial
     * closes and read to enforce the minimum gap between shows.
     */
    private Map<String, Long> interstitialLastShown = new HashMap<>();
    private AppEventsLogger appEventsLogger;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Changed only through setNoAds so that switching it on also removes the banner.
     */
    private boolean noAds;

    private PurchaseListener payListener;

    private LoginCallback loginListener;
    private LoginCallback loginCallback;


    /**
     * Registered with PayApi in initialize; each event's pay id is mapped back to a product key
     * before it is forwarded, and events are dropped while no listener is set.
     */
    private PurchaseListener payCallback = new PurchaseListener() {
        @Override
        public void onSuccess(String payId) {
            if (payListener != null) {
                payListener.onSuccess(toProductKey(payId));
            }
        }

        @Override
        public void onFailure(String payId, Throwable e, String responseMessage) {
            if (payListener != null) {
                payListener.onFailure(toProductKey(payId), e, responseMessage);
            }
        }

        @Override
        public void onCancel(String payId) {
            if (payListener != null) {
                payListener.onCancel(toProductKey(payId));
            }
        }

        @Override
        public void onRestored(String payId) {
            if (payListener != null) {
                payListener.onRestored(toProductKey(payId));
            }
        }
    };
    private HashSet<String> payIds; // 当前的product的一组payIds
    private Map<String, String> productAliases; // key: test productid, value: release productid


    SdkApi(Activity activity) {
        this.activity = activity;
        config = SdkManager.getInstance().getConfig();
    }

    void onCreate() {
    }

    // 将productId(payid)转换为产品在产品表中的key
    // 适用于测试和上线
    private String toProductKey(String productId) {
        // productAliases stays null until the init runnable in initialize has run, so until then
        // every id is returned unchanged. Example: test products {"gold":"t_gold"} give aliases
        // {"t_gold":"gold"}, so "t_gold" becomes "gold", while an unknown id or an empty mapped
        // value returns the input.
        if (productAliases != null) {
            String productKey = productAliases.get(productId);
            if (!TextUtils.isEmpty(productKey)) {
                return productKey;
            }
        }
        return productId;
    }

    // 将productId(key)转换为产品的testId
    // 仅测试
    public String toTestProductId(String productId) {
        // The reverse of toProductKey, read fresh from config on each call; with no map or no
        // non-empty entry the key itself is purchased.
        Map<String, String> map = config.getZenletiaTestProducts();
        if (map != null) {
            String testProductId = map.get(productId);
            if (!TextUtils.isEmpty(testProductId)) {
                return testProductId;
            }
        }
        return productId;
    }

    /**
     * Ad slots are created and start loading here, so calling this twice reuses existing slots
     * instead of loading duplicates.
     */
    void initialize() {
        // 测试分组，非空时代替placement查找广告位
        testGroup = SdkManager.getMetaData(activity, "com.zenletia.sdk.ads.test_group");

        // 插页广告
        if (config.isInterstitialAdEnable()) {
            // Entries with an empty unit are skipped, and several placements naming the same unit
            // produce a single slot.
            Map<String, String> interstitials = config.getInterstitialAdUnitMap();
            for (Map.Entry<String, String> entry : interstitials.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    InterstitialAdSlot slot = interstitialAds.get(entry.getValue());
                    if (slot == null) {
                        slot = new InterstitialAdSlot(entry.getValue());
                        interstitialAds.put(entry.getValue(), slot);
                    }
                }
            }
        }

        // 奖励视频广告
        if (config.isRewardVideoAdEnable()) {
            Map<String, String> rewardVideos = config.getRewardVideoAdUnitMap();
            for (Map.Entry<String, String> entry : rewardVideos.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    RewardAdSlot slot = rewardVideoAds.get(entry.getValue());
                    if (slot == null) {
                        slot = new RewardAdSlot(entry.getValue());
                        rewardVideoAds.put(entry.getValue(), slot);
                    }
                }
            }
        }

        if (config.isZenletiaShowPolicy()) {
            AppState.getInstance().bindActivity(activity);
        }

        // analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        // The event logger is created only after AppState init; any exception is printed and
        // swallowed, which leaves appEventsLogger null.
        AppState.getInstance().runOnInit(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    appEventsLogger = AppEventsLogger.newLogger(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A user logged in before this activity (silent login at start) keeps their no-ads.
        if (LoginManager2.getInstance().isLoggedIn()) {
            setNoAds(LoginManager2.getInstance().getUserInfo().isNoAds());
        }
        // setup Login listener
        LoginManager2.getInstance().addCallback(loginCallback = new LoginCallback() {
            @Override
            public void onStart() {
                if (loginListener != null) {
                    loginListener.onStart();
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                if (loginListener != null) {
                    loginListener.onError(errorInfo);
                }
            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                // noAds is updated before forwarding, so a listener that calls isNoAds() inside
                // onSuccess or onUserUpdated already sees the user's value.
                setNoAds(userInfo.isNoAds());
                if (loginListener != null) {
                    loginListener.onSuccess(userInfo);
                }
            }

            @Override
            public void onCancel() {
                if (loginListener != null) {
                    loginListener.onCancel();
                }
            }

            @Override
            public void onUserUpdated(UserInfo userInfo) {
                setNoAds(userInfo.isNoAds());
                if (loginListener != null) {
                    loginListener.onUserUpdated(userInfo);
                }
            }
        });
        // setup Pay
        PayApi.getInstance().addCallback(payCallback);

        // 初始化后收集payId和测试商品映射
        payIds = new HashSet<>();
        // payIds is created eagerly so it is never null, but it stays empty and productAliases
        // stays null until this runnable executes after app init.
        AppState.getInstance().runOnInit(activity, new Runnable() {
            @Override
            public void run() {
                int productCount = ProductManager.getInstance().getProductCount();
                for (int i = 0; i < productCount; ++i) {
                    ProductInfo productInfo = ProductManager.getInstance().getProductAt(i);
                    payIds.add(productInfo.getPayId());
                }

                productAliases = new HashMap<>();
                Map<String, String> testProducts = config.getZenletiaTestProducts();
                if (testProducts != null) {
                    for (Map.Entry<String, String> entry : testProducts.entrySet()) {
                        // Inverts the map from value to key; if two keys share one test id, the
                        // entry iterated last wins.
                        productAliases.put(entry.getValue(), entry.getKey());
                    }
                }
            }
        });
    }

    /**
     * The host Activity must forward its results here so that both login and pay flows can finish;
     * both managers receive every result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginManager2.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        PayApi.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void setPayListener(PurchaseListener payListener) {
        this.payListener = payListener;
    }

    void removePayListener() {
        payListener = null;
        // The pay callback and the login callback added in initialize are both unregistered.
        PayApi.getInstance().removeCallback(payCallback);
        LoginManager2.getInstance().removeCallback(loginCallback);
    }

    /**
     * All work runs on the UI thread, so slot state and interstitialLastShown are touched from
     * there; the interval check happens before the ad unit is looked up.
     */
    public void showInterstitialAd(final String placement) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNoAds()) {
                    return;
                }
                // 检测广告展示时间间隔
                String intervalText = config.getInterstitialAdAdPartTime(placement);
                if (intervalText == null) {
                    intervalText = config.getInterstitialAdAdPartTime(""); // default key
                }
                if (!TextUtils.isEmpty(intervalText)) {
                    String[] parts = intervalText.split(",");
                    float intervalMin, intervalMax;
                    if (parts.length > 1) {
                        intervalMin = Float.parseFloat(parts[0]);
                        intervalMax = Float.parseFloat(parts[1]);
                    } else { // intervalMin==intervalMax
                        intervalMin = Float.parseFloat(parts[0]);
                        intervalMax = intervalMin;
                    }
                    // 计算时间间隔(s)
                    float interval = intervalMin + (intervalMax - intervalMin) * new Random().nextFloat();

                    //  当前时间是否符合要求 ?
                    Long timestamp = interstitialLastShown.get(placement);
                    // A placement with no recorded close is always allowed through.
                    if (timestamp != null) {
                        if (System.currentTimeMillis() - timestamp < interval * 1000) {
                            return;
                        }
                    }
                }

                // 测试分组优先
                String placementId = TextUtils.isEmpty(testGroup) ? placement : testGroup;
                String interstitialAdUnit = config.getInterstitialAdUnitMap().get(placementId);

                // Falls back to the unit under the "" key. If that is also empty, or no slot
                // exists for the unit (for example when interstitials are disabled), nothing is
                // shown.
                if (TextUtils.isEmpty(interstitialAdUnit)) {
                    interstitialAdUnit = config.getInterstitialAdUnitMap().get("");
                }
                if (!TextUtils.isEmpty(interstitialAdUnit)) {
                    InterstitialAdSlot slot = interstitialAds.get(interstitialAdUnit);
                    if (slot != null) {
                        slot.show(placement);
                    }
                }
            }
        });
    }

    /**
     * Unlike interstitials, this ignores noAds and has no time gap. The callback is passed on only
     * if a slot is found and its ad is ready; otherwise it is not invoked.
     */
    public void showRewardVideoAd(final String placement, final ResultCallback<Boolean> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String placementId = TextUtils.isEmpty(testGroup) ? placement : testGroup;
                String rewardVideoAdUnit = config.getRewardVideoAdUnitMap().get(placementId);
                if (TextUtils.isEmpty(rewardVideoAdUnit)) {
                    rewardVideoAdUnit = config.getRewardVideoAdUnitMap().get("");
                }
                if (!TextUtils.isEmpty(rewardVideoAdUnit)) {
                    RewardAdSlot slot = rewardVideoAds.get(rewardVideoAdUnit);
                    if (slot != null) {
                        slot.show(callback);
                    }
                }
            }
        });
    }

    /**
     * Acts only on a real change. Turning it on destroys the banner, but turning it off does not
     * recreate one.
     */
    public void setNoAds(boolean value) {
        if (noAds != value) {
            noAds = value;
            hideBannerIfNoAds();
        }
    }

    public boolean isNoAds() {
        return noAds;
    }

    public void hideBannerIfNoAds() {
        if (isNoAds()) {
            destroyBanner();
        }
    }

    void onStart() {
    }

    void onResume() {
    }

    void onPause() {
    }

    void onStop() {
    }


    public void purchase(final String productId) {
        // 测试时换成测试商品id
        AppState.getInstance().runOnInit(activity, new Runnable() {
            @Override
            public void run() {
                String realProductId = toTestProductId(productId);
                PayApi.getInstance().purchase(activity, realProductId);
            }
        });
    }

    public void onRestart() {
    }

    /**
     * Removes the banner's parent container from its own parent rather than detaching the banner
     * alone. The references are cleared even when the banner was never attached.
     */
    private void destroyBanner() {
        if (banner != null) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                ViewGroup grandparent = (ViewGroup) parent.getParent();
                if (grandparent != null) {
                    grandparent.removeView(parent);
                }
            }
            banner = null;
        }
        bannerAdUnit = null;
    }


    /**
     * One per interstitial ad unit, acting as its own listener. showing blocks overlapping shows,
     * and pendingScene remembers which placement to timestamp when the ad closes.
     */
    class InterstitialAdSlot implements InterstitialAdListener {
        private TPInterstitial interstitialAd;
        private boolean showing = false;
        private String pendingScene;

        // InterstitialAdSlot构造函数
        InterstitialAdSlot(String adUnit) {
            // Loading starts as soon as the slot is constructed, and the same "game" scenario is
            // used on entry and on show.
            this.interstitialAd = new TPInterstitial(activity, adUnit, true);
            this.interstitialAd.setAdListener(this);
            this.interstitialAd.entryAdScenario("game");
            this.interstitialAd.loadAd();
        }

        // show 函数
        void show(String scene) {
            // A request made while the ad is not ready or is already showing is dropped, not
            // queued, and no timestamp is recorded.
            if (this.interstitialAd.isReady() && !showing) {
                pendingScene = scene;
                showing = true;
                this.interstitialAd.showAd(activity, "game");
            }
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String msg = "onAdFailed: " + tpAdError.getErrorCode() + ", " + tpAdError.getErrorMsg();
            Log.e("SdkApi", msg);
            // Clearing showing lets a later show() try again after a load or show failure.
            if (showing) {
                showing = false;
            }
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            if (showing) {
                showing = false;
            }
            // The timestamp is taken at close, so the configured interval is measured from the end
            // of the previous ad rather than its start.
            if (!TextUtils.isEmpty(pendingScene)) {
                interstitialLastShown.put(pendingScene, System.currentTimeMillis());
                pendingScene = null;
            }
        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            String msg = "onAdVideoError: " + tpAdError.getErrorCode() + ", " + tpAdError.getErrorMsg();
            Log.e("SdkApi", msg);
            if (showing) {
                showing = false;
            }
        }
    }

    /**
     * One per rewarded-video ad unit. rewarded records whether the reward event arrived before the
     * close event, and rewardCallback holds the caller for the ad currently showing.
     */
    class RewardAdSlot implements RewardAdListener {
        private TPReward rewardAd;
        private boolean showing = false;
        private boolean rewarded = false;
        private ResultCallback<Boolean> rewardCallback;


        // RewardAdSlot构造函数
        RewardAdSlot(String adUnit) {
            this.rewardAd = new TPReward(activity, adUnit, true);
            this.rewardAd.setAdListener(this);
            this.rewardAd.entryAdScenario("game");
            this.rewardAd.loadAd();
        }

        // RewardAdSlot的show函数
        public void show(ResultCallback<Boolean> callback) {
            if (this.rewardAd.isReady() && !showing) {
                // Resetting rewarded here stops a reward from an earlier show from leaking into
                // this one.
                rewarded = false;
                rewardCallback = callback;
                showing = true;
                this.rewardAd.showAd(activity, "game");
            }
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String msg = "onAdFailed: " + tpAdError.getErrorCode() + "," + tpAdError.getErrorMsg();
            Log.e("SdkApi", msg);
            if (showing) {
                showing = false;
            }
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            if (showing) {
                showing = false;
            }
            // Reports true only if onAdReward fired during this show. Clearing the callback
            // ensures a single result for each successful show().
            if (rewardCallback != null) {
                rewardCallback.onResult(rewarded);
                rewardCallback = null;
            }
            rewarded = false;
        }


        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            String msg = "onAdVideoError: " + tpAdError.getErrorCode() + ", " + tpAdError.getErrorMsg();
            Log.e("SdkApi", msg);
            if (showing) {
                showing = false;
            }
        }

        @Override
        public void onAdReward(TPAdInfo tpAdInfo) {
            // Only recorded here; the caller learns of it when the ad closes.
            rewarded = true;
        }

        @Override
        public void onAdPlayAgainReward(TPAdInfo tpAdInfo) {

        }
    }
}
