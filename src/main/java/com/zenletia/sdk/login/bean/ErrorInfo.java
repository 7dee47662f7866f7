/*
 * A mutable holder that LoginCallback.onError receives, with a numeric code, a message and an
 * optional Throwable. Each field stays at 0 or null until its setter runs.
 */
package com.zenletia.sdk.login.bean;

public class ErrorInfo {
    private int code;
    private String msg;
    private Throwable throwable;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
