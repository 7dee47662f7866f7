/*
 * Holds a mutable static for the server address, which stays null until it is assigned.
 */
package com.zenletia.internal.sdk.base;

public class SdkConstants {
    /**
     * The SDK server's address, set by AppState.init from the manifest meta-data
     * "com.zenletia.sdk.api_url".
     */
    public static String TIT_API_URL;
}
