/*
 * Posted by ForegroundTracker one second after the first activity starts; if exactly one activity
 * is still started, it starts OrderService on the first such run only, then flushes queued order
 * ids once the pay channel has started.
 */
package com.zenletia.internal.sdk.pay;

import android.content.Intent;

public class ForegroundCheckTask implements Runnable {
    public final ForegroundTracker tracker;

    public ForegroundCheckTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        if (this.tracker.activeCount == 1) {
            if (this.tracker.serviceStartPending) {
                this.tracker.serviceStartPending = false;
                PayManager.getAppContext(this.tracker.payManager).startService(new Intent(PayManager.getAppContext(this.tracker.payManager), OrderService.class));
            }
            if (PayManager.isStartedOf(this.tracker.payManager)) {
                PayManager.flushPendingOrders(this.tracker.payManager);
            }
        }
    }
}
