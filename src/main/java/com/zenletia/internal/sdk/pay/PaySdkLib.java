/*
 * Registers the pay module under the name pay, depending on login and base. init gives PayManager
 * its component key, initializes it so ForegroundTracker is registered, then registers,
 * initializes and migrates the order cache. start loads the product catalog from the
 * manifest-named asset and only then starts the pay channel, which needs a channel factory set
 * beforehand.
 */
package com.zenletia.internal.sdk.pay;

import android.content.Context;

import com.zenletia.internal.sdk.base.BaseSdkLib;
import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.pay.cache.PayOrderCache;
import com.zenletia.sdk.base.core.SdkRegistry;
import com.zenletia.sdk.pay.PayApi;
import com.zenletia.sdk.pay.ProductManager;

/**
 * 支付模块
 */
public class PaySdkLib extends BaseSdkLib {

    public PaySdkLib() {
        super("1.2.2.9");
        addDependency("login");
        addDependency("base");
    }

    @Override
    public String getName() {
        return "pay";
    }

    @Override
    public void init(Context context) {
        super.init(context);
        PayManager payManager = (PayManager) PayApi.getInstance();
        payManager.componentKey = ActivityRegistry.getInstance().allocateKey();
        payManager.initialize(context);

        //订单缓存
        SdkRegistry.getInstance().register(PayOrderCache.getInstance());
        PayOrderCache.getInstance().init(context);
        PayOrderCache.getInstance().migrateLegacyDb(context);
    }

    @Override
    public void start(Context context) {
        //尝试加载商品列表
        ((ProductCatalog) ProductManager.getInstance()).loadProducts(context);

        //启动支付渠道
        ((PayManager) PayApi.getInstance()).startPayChannel(context);
    }
}
