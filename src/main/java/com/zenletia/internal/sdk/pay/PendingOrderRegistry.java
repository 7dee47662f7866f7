/*
 * Singleton holding pending order entries keyed by a long; completing an order by id or by
 * PayOrder notifies and removes every entry with that order id and tag. Matches are gathered in a
 * shared scratch list during the scan and removed afterwards, because removing from the HashMap
 * while iterating its values would throw ConcurrentModificationException.
 */
package com.zenletia.internal.sdk.pay;

import android.text.TextUtils;

import com.zenletia.internal.sdk.pay.bean.PayOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingOrderRegistry {
    public static PendingOrderRegistry instance;
    /**
     * Scratch list reused by both complete methods and cleared before and after each use, so it is
     * empty between calls.
     */
    public final List<PendingOrder> matchedOrders = new ArrayList<>();
    public Map<Long, PendingOrder> pendingOrders = new HashMap<>();

    public static PendingOrderRegistry getInstance() {
        if (PendingOrderRegistry.instance == null) {
            synchronized (PendingOrderRegistry.class) {
                if (PendingOrderRegistry.instance == null) {
                    PendingOrderRegistry.instance = new PendingOrderRegistry();
                }
            }
        }
        return PendingOrderRegistry.instance;
    }

    /**
     * TextUtils.equals treats two null tags as equal. E.g. with entries for order 5 tagged a and
     * b, completing (a, 5) notifies and removes only the first.
     */
    public void completeByOrderId(String tag, long orderId, String error) {
        this.matchedOrders.clear();
        for (PendingOrder request : this.pendingOrders.values()) {
            if (request.orderId == orderId && TextUtils.equals(tag, request.tag)) {
                this.matchedOrders.add(request);
                // notified keeps an entry from being called back a second time.
                if(!request.notified) {
                    request.notified = true;
                    request.callback.onOrderError(error);
                }
            }
        }
        for (PendingOrder request : this.matchedOrders) {
            // Removal uses mapKey, so an entry leaves the map only if it is stored under its own
            // mapKey.
            this.pendingOrders.remove(request.mapKey);
        }
        this.matchedOrders.clear();
    }

    /**
     * Same steps as completeByOrderId, but matches on order.id and reports the paid order.
     */
    public void completeByOrder(String tag, PayOrder order) {
        this.matchedOrders.clear();
        for (PendingOrder request : this.pendingOrders.values()) {
            if (request.orderId == order.id && TextUtils.equals(tag, request.tag)) {
                this.matchedOrders.add(request);
                if(!request.notified) {
                    request.notified = true;
                    request.callback.onOrderPaid(order);
                }
            }
        }
        for (PendingOrder request : this.matchedOrders) {
            this.pendingOrders.remove(request.mapKey);
        }
        this.matchedOrders.clear();
    }

    /**
     * 支付记录项
     */
    public static class PendingOrder {
        public PendingOrderCallback callback;
        public long mapKey;
        public String tag;
        public long orderId;
        public boolean notified;
    }

}
