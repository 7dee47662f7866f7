/*
 * Holds the SDK settings read from JSON: ad unit maps, banner placement, policy flags, third-party
 * app IDs, splash timing and style. Gson sets the raw fields, init derives the typed banner and
 * splash values, and SdkManager reads several of them while setting up login, ads, splash and
 * crash reporting. The map getters replace a null map with an empty one, so callers can read or
 * add entries without null checks.
 */
package com.zenletia.common.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.zenletia.sdk.tpwel.SplashManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Filled by Gson from zenletia/sdk.json. init must be called afterwards to turn bannerTypeStr and
 * splashStyle into bannerType and welStyle. Most setters return this so they can be chained.
 */
public class SdkConfig {

    /**
     * Banner placement codes; init maps the JSON strings none, top and bottom to 0, 1 and 2.
     */
    public static final int BANNER_TYPE_NONE = 0;
    public static final int BANNER_TYPE_TOP = 1;
    public static final int BANNER_TYPE_BOTTOM = 2;
    private String buglyAppId;

    /**
     * Raw banner placement from JSON; only the three exact lowercase strings handled in init
     * change bannerType, and anything else leaves it as it was.
     */
    private String bannerTypeStr;
    private int bannerType = BANNER_TYPE_NONE;
    /**
     * Gson builds this object through its no-argument constructor, so field initializers survive
     * when the JSON omits a key; both ad types therefore stay on unless the JSON turns them off.
     */
    private boolean interstitialAdEnable = true;
    private boolean rewardVideoAdEnable = true;
    /**
     * Keyed by activity class name, see addInterstitialAdAdPartTime; a JSON null for any of these
     * maps leaves the field null, which the getters below repair.
     */
    private Map<String, String> interstitialAdAdPartTimeMap = new HashMap<>();
    private Map<String, String> interstitialAdUnitMap = new HashMap<>();
    private Map<String, String> bannerAdUnitMap = new HashMap<>();
    private Map<String, String> rewardVideoAdUnitMap = new HashMap<>();
    private boolean silentLogin;
    private String mainActivityClass;

    /**
     * Seconds; SdkManager replaces zero or a negative value with 2 and converts to milliseconds,
     * so 1.5 becomes 1500.
     */
    private float waitLoadTime;

    /**
     * Unlike the maps above, this has no initializer or null guard, so it stays null when the JSON
     * omits it.
     */
    private Map<String, String> zenletiaTestProducts;
    private boolean zenletiaPolicy1;
    private boolean zenletiaPolicy2;
    private boolean zenletiaShowPolicy;

    private String tradplusAppId;
    private String tradplusOpenAdUnitId;

    /**
     * Raw splash style name from JSON; init upper-cases it and looks it up among the WelStyle
     * constants.
     */
    private String splashStyle;
    /**
     * Derived by init from splashStyle; it stays BLACK when splashStyle is absent or names no
     * WelStyle constant.
     */
    @Expose(serialize = false, deserialize = false)
    private SplashManager.WelStyle welStyle = SplashManager.WelStyle.BLACK;


    /**
     * Stores a part time for one activity class and returns this for chaining; a null class name
     * is stored under the empty string, and a second call for the same class replaces the earlier
     * time.
     */
    public SdkConfig addInterstitialAdAdPartTime(String activityClass, String time) {
        if (interstitialAdAdPartTimeMap == null) {
            interstitialAdAdPartTimeMap = new HashMap<>();
        }
        if (activityClass == null) {
            activityClass = "";
        }
        interstitialAdAdPartTimeMap.put(activityClass, time);
        return this;
    }

    public Map<String, String> getBannerAdUnitMap() {
        if (bannerAdUnitMap == null) {
            bannerAdUnitMap = new HashMap<>();
        }
        return bannerAdUnitMap;
    }

    public int getBannerType() {
        return bannerType;
    }

    public String getBuglyAppId() {
        return buglyAppId;
    }

    /**
     * Returns null when no time was registered for the class; the map is created first if Gson
     * left it null.
     */
    public String getInterstitialAdAdPartTime(String activityClassName) {
        if (interstitialAdAdPartTimeMap == null) {
            interstitialAdAdPartTimeMap = new HashMap<>();
        }
        return interstitialAdAdPartTimeMap.get(activityClassName);
    }

    public Map<String, String> getInterstitialAdUnitMap() {
        if (interstitialAdUnitMap == null) {
            interstitialAdUnitMap = new HashMap<>();
        }
        return interstitialAdUnitMap;
    }

    public String getMainActivityClass() {
        return mainActivityClass;
    }

    public Map<String, String> getRewardVideoAdUnitMap() {
        if (rewardVideoAdUnitMap == null) {
            rewardVideoAdUnitMap = new HashMap<>();
        }
        return rewardVideoAdUnitMap;
    }

    public Map<String, String> getZenletiaTestProducts() {
        return zenletiaTestProducts;
    }

    public String getTradplusAppId() {
        return tradplusAppId;
    }

    public String getTradplusOpenAdUnitId() {
        return tradplusOpenAdUnitId;
    }

    public float getWaitLoadTime() {
        return waitLoadTime;
    }

    public SplashManager.WelStyle getWelStyle() {
        return welStyle;
    }

    /**
     * SdkManager.initSdk calls this before storing the config. For example splashStyle "black"
     * becomes WelStyle.BLACK, an unknown name falls back to BLACK, and an empty or missing name
     * keeps the current welStyle; bannerTypeStr "bottom" gives bannerType 2.
     */
    public void init(Context context) {
        if (this.bannerTypeStr != null) {
            switch (this.bannerTypeStr) {
                case "none": {
                    this.bannerType = BANNER_TYPE_NONE;
                    break;
                }
                case "top": {
                    this.bannerType = BANNER_TYPE_TOP;
                    break;
                }
                case "bottom": {
                    this.bannerType = BANNER_TYPE_BOTTOM;
                    break;
                }
            }
        }

        if (!TextUtils.isEmpty(splashStyle)) {
            try {
                welStyle = SplashManager.WelStyle.valueOf(splashStyle.toUpperCase());
            } catch (IllegalArgumentException e) {
                welStyle = SplashManager.WelStyle.BLACK;
            }
        }
    }

    public boolean isInterstitialAdEnable() {
        return interstitialAdEnable;
    }

    public boolean isRewardVideoAdEnable() {
        return rewardVideoAdEnable;
    }

    public boolean isSilentLogin() {
        return silentLogin;
    }

    public boolean isZenletiaPolicy1() {
        return zenletiaPolicy1;
    }

    public boolean isZenletiaPolicy2() {
        return zenletiaPolicy2;
    }

    public boolean isZenletiaShowPolicy() {
        return zenletiaShowPolicy;
    }

    /**
     * Overrides whatever init derived; a later init call with one of the three known bannerTypeStr
     * values overwrites it again.
     */
    public SdkConfig setBannerType(int bannerType) {
        this.bannerType = bannerType;
        return this;
    }

    public SdkConfig setBuglyAppId(String buglyAppId) {
        this.buglyAppId = buglyAppId;
        return this;
    }

    public SdkConfig setInterstitialAdEnable(boolean interstitialAdEnable) {
        this.interstitialAdEnable = interstitialAdEnable;
        return this;
    }

    public SdkConfig setMainActivityClass(String mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
        return this;
    }

    public SdkConfig setRewardVideoAdEnable(boolean rewardVideoAdEnable) {
        this.rewardVideoAdEnable = rewardVideoAdEnable;
        return this;
    }

    public SdkConfig setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
        return this;
    }

    public SdkConfig setZenletiaPolicy1(boolean zenletiaPolicy1) {
        this.zenletiaPolicy1 = zenletiaPolicy1;
        return this;
    }

    public SdkConfig setZenletiaPolicy2(boolean zenletiaPolicy2) {
        this.zenletiaPolicy2 = zenletiaPolicy2;
        return this;
    }

    public SdkConfig setZenletiaShowPolicy(boolean zenletiaShowPolicy) {
        this.zenletiaShowPolicy = zenletiaShowPolicy;
        return this;
    }

    public SdkConfig setZenletiaTestProducts(Map<String, String> zenletiaTestProducts) {
        this.zenletiaTestProducts = zenletiaTestProducts;
        return this;
    }

    public SdkConfig setTradplusAppId(String tradplusAppId) {
        this.tradplusAppId = tradplusAppId;
        return this;
    }

    public SdkConfig setTradplusOpenAdUnitId(String tradplusOpenAdUnitId) {
        this.tradplusOpenAdUnitId = tradplusOpenAdUnitId;
        return this;
    }

    public SdkConfig setWaitLoadTime(float waitLoadTime) {
        this.waitLoadTime = waitLoadTime;
        return this;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be chained.
     */
    public void setWelStyle(SplashManager.WelStyle welStyle) {
        this.welStyle = welStyle;
    }
}
