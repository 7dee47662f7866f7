/*
 * Plain data holder with no logic. PayOrderManager fills it when it creates orders and reads pid,
 * pidType, payState and deliveryState to decide how delivery is tracked; the state fields hold the
 * integer codes of PayState and DeliveryState.
 */
package com.zenletia.internal.sdk.pay.bean;

/**
 * A cached pay order; each public field is a column of the "PayOrder" table.
 */
public class PayOrder {
    public long id;
    public String pid;
    public int pidType;
    public String productId;
    public String serviceProductId;
    public int productType;
    public String payId;
    public String payOrderId;
    public String payToken;
    public int payState;
    public String serviceOrderId;
    public int servicePayState;
    public int deliveryState;
    public int apiRequestCount;
    public int payPlatform;
    public long creTime;
    public long modTime;
}
