/*
 * Contract for the payment channel PayManager builds through PayChannelFactory: it gets a
 * passive-pay listener and a foreground action, is initialized with the application context, then
 * starts and queries payments and receives activity results.
 */
package com.zenletia.internal.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public interface PayChannel {
    public void init(Context context);

    void setForegroundAction(Runnable runnable);

    public void attach(PassivePayListener passivePayListener);

    public void detach(PassivePayListener passivePayListener);

    public void startPay(Activity activity, long orderId, PurchaseMode type, String goodsId, PayCallback payResult);

    public void queryOrder(String token, String orderId, PayCallback payResult);

    public int getVersion();

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    interface PayCallback {

        public abstract void onComplete();

        public abstract void onPassivePay(PassivePay passivePay);

        public abstract void onError(Throwable th, String paymentInfo);
    }

    /**
     * Receives batches of payments the channel reports on its own; PayManager passes non-empty
     * ones to PayOrderManager.
     */
    interface PassivePayListener {
        public abstract void onPassivePays(List<PassivePay> list);
    }
}
