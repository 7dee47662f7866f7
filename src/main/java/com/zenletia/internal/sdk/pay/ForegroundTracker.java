/*
 * Derives PayManager's background flag from a count of started activities and, on each move from
 * zero to one, schedules a ForegroundCheckTask one second later. It also stops the LoginPayHelper
 * held in each destroyed activity's store.
 */
package com.zenletia.internal.sdk.pay;

import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.lifecycle.ActivityLifecycleCallback;
import com.zenletia.lifecycle.ComponentStore;
import com.zenletia.pay.cache.LoginPayHelper;

public class ForegroundTracker extends ActivityLifecycleCallback {

    public int activeCount = 0;
    public final PayManager payManager;
    /**
     * Cleared by the first ForegroundCheckTask that passes its check, so the tracker starts
     * OrderService at most once.
     */
    public boolean serviceStartPending = true;

    public ForegroundTracker(PayManager payManager) {
        this.payManager = payManager;
    }

    @Override
    public void onActivityStarted(ComponentStore store) {
        this.activeCount++;
        if (this.activeCount > 0) {
            PayManager.setBackground(this.payManager, false);
        }
        if (this.activeCount == 1) {
            MainHandler.get().postDelayed(new ForegroundCheckTask(this), 1000);
        }
    }

    @Override
    public void onActivityStopped(ComponentStore store) {
        // Guard keeps the count at zero or above; with A and B started, stopping A leaves 1, so
        // background turns true only when B stops too.
        if (this.activeCount > 0) {
            this.activeCount--;
            if (this.activeCount == 0) {
                PayManager.setBackground(this.payManager, true);
            }
        }
    }

    @Override
    public void onActivityDestroyed(ComponentStore store) {
        LoginPayHelper loginPayHelper = (LoginPayHelper) store.get(this.payManager.componentKey);
        if (loginPayHelper != null) {
            loginPayHelper.stop();
        }
    }
}
