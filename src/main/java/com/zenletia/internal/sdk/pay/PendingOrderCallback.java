/*
 * Receives at most one outcome per pending order from PendingOrderRegistry: error or paid order.
 */
package com.zenletia.internal.sdk.pay;

import com.zenletia.internal.sdk.pay.bean.PayOrder;

public interface PendingOrderCallback {
    public abstract void onOrderError(String error);

    public abstract void onOrderPaid(PayOrder payOrder);
}
