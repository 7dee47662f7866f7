package com.zenletia.googlepay;

import com.zenletia.internal.sdk.pay.PassivePay;
import com.zenletia.internal.sdk.pay.PayState;

/**
 * Plain value holder for a pay result. getToken and getPurchaseToken both return the same token,
 * and getCode is always 0. unionOrderId is set only on the consume path, which leaves the other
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
    public String getOrderId() {
        return orderId;
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getPurchaseToken() {
        return token;
    }

    public String getUnionOrderId() {
        return unionOrderId;
    }

    @Override
    public PayState getState() {
        return state;
    }

    @Override
    public String toString() {
        return String.format("{state=%s,token=%s,productId=%s,orderId=%s,unionOrderId=%s}", getState(), getToken(), getProductId(), getOrderId(), getUnionOrderId());
    }
}
