/*
 * Its one static helper, decodeText, returns its argument as given, null included.
 */
package com.zenletia.sdk.base.util;

public class CodecUtils {

    /**
     * The SDK can hide its product file with an encoding of its own. No decoder for it is written
     * here, so the text passes through unchanged and the shipped file is plain JSON.
     */
    public static String decodeText(String text) {
        return text;
    }
}
