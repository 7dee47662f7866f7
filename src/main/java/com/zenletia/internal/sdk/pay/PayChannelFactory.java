/*
 * Supplies the PayChannel that PayManager.startPayChannel builds once.
 */
package com.zenletia.internal.sdk.pay;

public interface PayChannelFactory {
    public abstract PayChannel createChannel();
}
