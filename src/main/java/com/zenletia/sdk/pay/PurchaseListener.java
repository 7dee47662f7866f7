/*
 * Every outcome carries the pay id; onFailure also gets the Throwable and a message text.
 */
package com.zenletia.sdk.pay;

/**
 * Outcome of a purchase, keyed by the product's pay id.
 */
public interface PurchaseListener {
    void onSuccess(String payId);

    void onFailure(String payId, Throwable error, String message);

    void onCancel(String payId);

    void onRestored(String payId);
}
