/*
 * When an exception occurs, HttpRequest sets code to "-1" and message to the exception's message.
 */
package com.zenletia.sdk.base.http;

/**
 * A failed request: the server's non-zero code and msg (cause null), or an I/O or JSON failure
 * (cause set).
 */
public class HttpError {
    public String code;
    public String message;
    public Throwable cause;
}
