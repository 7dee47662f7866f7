/*
 * Purchase types with integer codes 1 to 3; parse maps a code back, e.g. parse(2) gives IN_BUY,
 * and returns null for any other code.
 */
package com.zenletia.internal.sdk.pay;

public enum PurchaseMode {

    NO_AD(1),
    IN_BUY(2),
    SUBS(3);

    public int code;

    private PurchaseMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static PurchaseMode parse(int code) {
        for (PurchaseMode type : PurchaseMode.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
