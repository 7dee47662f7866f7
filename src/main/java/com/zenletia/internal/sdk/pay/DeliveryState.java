/*
 * Maps the integer codes stored in PayOrder.deliveryState to enum values. parse searches the
 * values in order and returns null for an unknown code such as 3, so callers must check for null.
 */
package com.zenletia.internal.sdk.pay;

public enum DeliveryState {

    NONE(0), //未知
    SERVICE(1), //服务
    LOCAL(2);

    public int code;

    private DeliveryState(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static DeliveryState parse(int code) {
        for (DeliveryState type : DeliveryState.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
