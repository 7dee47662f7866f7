/*
 * Pay states of an order, each with a code stored in cached orders and a separate service code;
 * parse and parseFromServiceCode look a state up by one code or the other.
 */
package com.zenletia.internal.sdk.pay;

public enum PayState {
    NONE(0, 404), //未知
    PENDING(1, 2), //待支付
    PAYED(2, 0), //已支付
    FINISHED(3, -1), //已发货
    FAILED(4, 1);

    public int code;
    public int serviceCode;

    private PayState(int code, int serviceCode) {
        this.code = code;
        this.serviceCode = serviceCode;
    }

    public int getCode() {
        return this.code;
    }

    public int getServiceCode() {
        return this.serviceCode;
    }

    /**
     * Linear search over all values; e.g. parse(3) gives FINISHED and parse(9) gives null, so
     * callers must handle null.
     */
    public static PayState parse(int code) {
        for (PayState type : PayState.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Same lookup on serviceCode, e.g. -1 gives FINISHED.
     */
    public static PayState parseFromServiceCode(int code) {
        for (PayState type : PayState.values()) {
            if (type.getServiceCode() == code) {
                return type;
            }
        }
        return null;
    }
}
