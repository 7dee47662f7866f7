package com.zenletia.internal.sdk.pay;

/**
 * A payment handed over by the channel through PassivePayListener or
 * PayResultCallback.onPassivePay.
 */
public interface PassivePay {
    public abstract String getOrderId();

    public abstract String getServiceOrderId();

    public abstract int getPlatform();

    public abstract String getGoodsId();

    public abstract String getPayId();

    public abstract PayState getState();
}
