// Part of the stand-in for the TradPlus ad SDK (not one of its classes): the load and show cycle its ad
// classes share here. A load always succeeds; everything is reported later on the main looper.
package com.tradplus.ads.open;

import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.bean.TPAdInfo;

public abstract class StandInAd<L> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final boolean autoLoad;
    private boolean ready;
    protected final TPAdInfo info;
    protected L listener;

    protected StandInAd(String unitId, boolean autoLoad) {
        this.autoLoad = autoLoad;
        this.info = new TPAdInfo(unitId);
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    /** Makes the ad ready on the main looper, then reports it loaded. */
    protected void load() {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) {
                    onLoaded();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows a ready ad: it is used up at once, its events follow on the main looper; autoLoad loads the next. */
    protected void show() {
        if (!ready) {
            return;
        }
        ready = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    onShown();
                }
                if (autoLoad) {
                    load();
                }
            }
        });
    }

    /** Reports the load to the listener. */
    protected abstract void onLoaded();

    /** Reports the show's events to the listener, in order (impression, reward, close). */
    protected abstract void onShown();
}
