/*
 * Wraps whatever org.json produced: JSONObject, JSONArray, String, Number, Boolean or null. get by
 * key or index returns a new wrapper each time, so a chain like
 * data.get("list").get(0).get("id").asString() never throws on a missing step and just ends in
 * null or the default.
 */
package com.zenletia.sdk.base.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A null-safe view of a JSON value: a missing key or index gives an empty data, never null.
 */
public class HttpResponseData {
    private final Object value;

    public HttpResponseData(Object value) {
        // JSONObject.NULL is folded into Java null, so an absent key and a JSON null read the same
        // way.
        this.value = value == JSONObject.NULL ? null : value;
    }

    /**
     * Throws IllegalArgumentException when the text is not JSON.
     */
    public static HttpResponseData parse(String text) {
        try {
            // nextValue reads only the first value, so text such as a bare number or string also
            // parses.
            return new HttpResponseData(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public HttpResponseData get(String key) {
        return new HttpResponseData(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    public HttpResponseData get(int index) {
        return new HttpResponseData(value instanceof JSONArray ? ((JSONArray) value).opt(index) : null);
    }

    /**
     * The length of an array, 0 for anything else.
     */
    public int size() {
        return value instanceof JSONArray ? ((JSONArray) value).length() : 0;
    }

    /**
     * The value as text (numbers too), null when absent.
     */
    public String asString() {
        return value == null ? null : value.toString();
    }

    public int asInt(int defaultValue) {
        // Numbers are truncated, so 3.9 gives 3. A string such as " 42 " is trimmed and gives 42,
        // while "4.2", a boolean or an absent value gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
