package com.zenletia.internal.sdk.pay;

public enum VerifyType {

    NONE(0), //未知
    SERVICE(1), //服务
    LOCAL(2);

    public int code;

    private VerifyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static VerifyType parse(int code) {
        for (VerifyType type : VerifyType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
