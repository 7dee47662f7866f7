package com.zenletia.googlepay;

import com.zenletia.internal.sdk.pay.PassivePay;
import com.zenletia.internal.sdk.pay.PayState;

/**
 * Plain value holder for a pay result. getPayId and getPayToken both return the same token,
 * and getPayPlatform is always 0. unionOrderId is set only on the consume path, which leaves the other
 * fields null.
 */
public class PurchaseInfo implements PassivePay {
    public PayState state;
    public String token;
    public String productId;
    public String orderId;
    public String unionOrderId;

    public PurchaseInfo(PayState state, String token, String productId, String orderId, String unionOrderId) {
        this.state = state;
        this.token = token;
        this.productId = productId;
        this.orderId = orderId;
        this.unionOrderId = unionOrderId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getPayOrderId() {
        return orderId;
    }

    @Override
    public int getPayPlatform() {
        return 0;
    }

    @Override
    public String getPayId() {
        return token;
    }

    @Override
    public String getPayToken() {
        return token;
    }

    public String getServiceOrderId() {
        return unionOrderId;
    }

    @Override
    public PayState getPayState() {
        return state;
    }

    @Override
    public String toString() {
        return String.format("{state=%s,token=%s,productId=%s,orderId=%s,unionOrderId=%s}", getPayState(), getPayId(), getProductId(), getPayOrderId(), getServiceOrderId());
    }
}
