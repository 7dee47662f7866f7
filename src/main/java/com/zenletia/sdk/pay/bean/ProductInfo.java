/*
 * Nothing changes after construction: id, payId and type are read through getters, and the shop
 * fields are public finals. The constructor takes the goods id first and the pay id second. Both
 * are Strings, so swapping them still compiles. type is what PayApi compares with PurchaseMode
 * codes.
 */
package com.zenletia.sdk.pay.bean;

/**
 * One product of the catalog: goods id (the store SKU), pay id (what the game buys with) and its
 * shop data.
 */
public class ProductInfo {
    private final String id;
    private final String payId;
    public final String pic;
    public final String name;
    public final String money;
    public final int gold;
    public final String desc;
    private final int type;
    public final int type2;

    public ProductInfo(String id, String payId, String pic, String name, String money, int gold, String desc, int type, int type2) {
        this.id = id;
        this.payId = payId;
        this.pic = pic;
        this.name = name;
        this.money = money;
        this.gold = gold;
        this.desc = desc;
        this.type = type;
        this.type2 = type2;
    }

    public String getId() {
        return id;
    }

    public String getPayId() {
        return payId;
    }

    public int getType() {
        return type;
    }
}
