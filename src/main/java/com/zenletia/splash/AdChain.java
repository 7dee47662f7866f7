/*
 * Holds the ad splash pages built for one splash activity and picks the next to show. loadAds adds
 * a page only when a placement id is configured, and nextPage returns the first page in insertion
 * order that is not yet shown and whose slot reports ready.
 */
package com.zenletia.splash;

import android.text.TextUtils;

import com.zenletia.sdk.tpwel.SplashManager;
import com.zenletia.sdk.tpwel.ZenletiaSplashActivity;
import com.zenletia.sdk.tpwel.TradPlusSplashPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the splash ads and picks the next ad page to show.
 */
public class AdChain {
    public final ZenletiaSplashActivity activity;
    public List<AdSplashPage> pages;
    public boolean finished = false;

    public AdChain(ZenletiaSplashActivity activity) {
        this.activity = activity;
    }

    private void addPage(AdSplashPage page) {
        // Created on the first add, so pages stays null until loadAds adds a page.
        if (pages == null) {
            pages = new ArrayList<>();
        }
        pages.add(page);
    }

    public AdSplashPage nextPage() {
        // Also null once finished is set or before any page was added.
        if (finished || pages == null) {
            return null;
        }
        AdSplashPage nextPage = null;
        for (AdSplashPage page : pages) {
            if (page.shown) {
                continue;
            }
            if (page.adSlot.isReady()) {
                nextPage = page;
                break; // Pages are tried in the order they were added.
            }
        }
        return nextPage; // null when no ready page is left.
    }

    public void loadAds(Runnable onLoaded) {
        // TextUtils.isEmpty is true for null or empty, so then no page is added and onLoaded is
        // never called.
        if (!TextUtils.isEmpty(SplashManager.getInstance().placementId)) {
            TradPlusSlot adSlot = new TradPlusSlot(activity, SplashManager.getInstance().placementId);
            adSlot.setOnLoaded(onLoaded);
            addPage(new TradPlusSplashPage(this, adSlot));
        }
    }
}
