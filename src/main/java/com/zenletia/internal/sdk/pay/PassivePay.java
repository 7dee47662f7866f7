package com.zenletia.internal.sdk.pay;

/**
 * A payment handed over by the channel through PassivePayListener or
 * PayCallback.onPassivePay.
 */
public interface PassivePay {
    public abstract String getPayOrderId();

    public abstract String getServiceOrderId();

    public abstract int getPayPlatform();

    public abstract String getProductId();

    public abstract String getPayId();

    public abstract PayState getPayState();

    public abstract String getPayToken();
}
