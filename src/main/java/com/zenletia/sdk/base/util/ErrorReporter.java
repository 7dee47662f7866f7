/*
 * A lazily created singleton that puts code, subCode and type into one message. For example,
 * report(3, 1, "io", e) logs "report 3/1 io" at error level, together with e's stack trace.
 */
package com.zenletia.sdk.base.util;

/**
 * Reports SDK errors to the log at error level.
 */
public class ErrorReporter {
    private static ErrorReporter instance;

    private final Logger logger = new Logger("ErrorReporter");

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(int code, int subCode, String type, Throwable throwable) {
        logger.error("report " + code + "/" + subCode + " " + type, throwable);
    }
}
