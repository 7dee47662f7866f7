/*
 * An abstract API whose getInstance lazily creates the single PayManager. Because it implements
 * PurchaseListener, that one object offers the four outcome methods next to the purchase, state
 * and listener calls.
 */
package com.zenletia.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.internal.sdk.pay.PurchaseMode;
import com.zenletia.sdk.pay.bean.ProductInfo;

/**
 * The pay module's API; its one instance is the internal PayManager.
 */
public abstract class PayApi implements PurchaseListener {
    private static PayApi instance;

    public static synchronized PayApi getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    /**
     * Looks the product up by pay id and compares its type with the code of PurchaseMode.NO_AD. An
     * unknown pay id gives false, not an exception.
     */
    public static boolean isAdRemovalProduct(String payId) {
        ProductInfo product = ProductManager.getInstance().getProductByPayId(payId);
        return product != null && product.getType() == PurchaseMode.NO_AD.getCode();
    }

    public abstract void addCallback(PurchaseListener listener);

    public abstract void removeCallback(PurchaseListener listener);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract int getPurchaseState(String goodsId);

    public abstract void purchase(Activity activity, String goodsId);
}
