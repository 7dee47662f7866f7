/*
 * Product catalog read from a JSON asset named by the manifest meta-data
 * com.zenletia.sdk.pay.products. loadProducts replaces the list and both indexes, then fills them
 * from the decoded data array; lookups by goods id, pay id or position read those collections.
 */
package com.zenletia.internal.sdk.pay;

import android.content.Context;
import android.text.TextUtils;

import com.zenletia.sdk.base.util.CodecUtils;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.common.sdk.SdkManager;
import com.zenletia.sdk.base.util.StreamUtils;
import com.zenletia.sdk.pay.ProductManager;
import com.zenletia.sdk.pay.bean.ProductInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCatalog extends ProductManager {
    public Logger log = new Logger("ProductManager");
    public List<ProductInfo> products;
    public Map<String, ProductInfo> productsByGoodsId;

    public Map<String, ProductInfo> productsByPayId;


    /**
     * Valid only after loadProducts has run; before it the list is null, as it is for
     * getProductAt.
     */
    @Override
    public int getProductCount() {
        return products.size();
    }

    @Override
    public ProductInfo getProductAt(int i) {
        return products.get(i);
    }

    @Override
    public ProductInfo getProductByPayId(String payId) {
        return this.productsByPayId.get(payId);
    }

    @Override
    public ProductInfo getProductByGoodsId(String goodsId) {
        return this.productsByGoodsId.get(goodsId);
    }

    public void loadProducts(Context context) {
        // Fresh empty collections come first, so a missing meta-data value or a failed read still
        // leaves an empty catalog instead of null ones.
        this.productsByPayId = new HashMap<String, ProductInfo>();
        this.productsByGoodsId = new HashMap<String, ProductInfo>();
        this.products = new ArrayList<>();
        String manifestValue = SdkManager.getMetaData(context, "com.zenletia.sdk.pay.products");
        if (manifestValue != null) {
            InputStream in = null;
            try {
                in = context.getAssets().open(manifestValue);
                // The file text is decoded through CodecUtils before parsing; products are the
                // elements of its data field.
                String result = new StreamUtils().readText(in);
                HttpResponseData data = HttpResponseData.parse(CodecUtils.decodeText(result)).get("data");
                for (int i = 0; i < data.size(); i++) {
                    HttpResponseData item = data.get(i);
                    String goods_id = item.get("goods_id").asString();
                    String pay_id = item.get("pay_id").asString();
                    // Entries lacking goods_id or pay_id are skipped.
                    if (!TextUtils.isEmpty(goods_id) && !TextUtils.isEmpty(pay_id)) {
                        String goods_pic = item.get("goods_pic").asString();
                        String goods_name = item.get("goods_name").asString();
                        String goods_money = item.get("goods_money").asString();
                        // asInt(0) supplies 0 as the fallback for the numeric fields.
                        int goods_gold = item.get("goods_gold").asInt(0);
                        String goods_dec = item.get("goods_dec").asString();
                        int type = item.get("type").asInt(0);
                        int type2 = item.get("type").asInt(0);
                        ProductInfo productInfo = new ProductInfo(goods_id, pay_id, goods_pic, goods_name, goods_money, goods_gold, goods_dec, type, type2);
                        // A repeated pay_id or goods_id replaces the earlier entry in that index,
                        // while the list keeps both.
                        this.productsByPayId.put(pay_id, productInfo);
                        this.productsByGoodsId.put(goods_id, productInfo);
                        this.products.add(productInfo);
                    }
                }
            } catch (Exception e) {
                // Products added before a failure stay loaded; the error is only logged.
                this.log.error("load products failed.", e);
            } finally {
                StreamUtils.closeQuietly(in);
            }
        }
    }
}
