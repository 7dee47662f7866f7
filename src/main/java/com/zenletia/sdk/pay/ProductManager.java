/*
 * A lazily created catalog reached through getInstance. ProductInfo can be looked up by position,
 * pay id or goods id. PayApi.isAdRemovalProduct treats a null from getProductByPayId as an unknown
 * product.
 */
package com.zenletia.sdk.pay;

import com.zenletia.internal.sdk.pay.ProductCatalog;
import com.zenletia.sdk.pay.bean.ProductInfo;

/**
 * The product list; its one instance is the ProductCatalog.
 */
public abstract class ProductManager {
    private static ProductManager instance;

    public static synchronized ProductManager getInstance() {
        if (instance == null) {
            instance = new ProductCatalog();
        }
        return instance;
    }

    public abstract int getProductCount();

    public abstract ProductInfo getProductAt(int index);

    public abstract ProductInfo getProductByPayId(String payId);

    public abstract ProductInfo getProductByGoodsId(String goodsId);
}
