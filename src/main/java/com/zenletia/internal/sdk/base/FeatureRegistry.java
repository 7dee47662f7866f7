/*
 * Process-wide singleton for SDK settings: string values kept in a private SharedPreferences file,
 * the last server config, and a name-to-Feature map that modules fill and others look up. init
 * must run before getString or putString, because prefs is null until then. config starts as an
 * HttpResponseData built from null rather than as null, so getConfig returns null only after
 * setConfig(null).
 */
package com.zenletia.internal.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenletia.sdk.base.util.HttpResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK-wide settings: values kept in SharedPreferences, the config from the server's Init answer,
 * and named features the modules register.
 */
public class FeatureRegistry {
    private static FeatureRegistry instance;

    private SharedPreferences prefs;
    private HttpResponseData config = new HttpResponseData(null);
    private final Map<String, Feature> features = new HashMap<>();

    public interface Feature {
        void setEnabled(boolean enabled);
    }

    public static synchronized FeatureRegistry getInstance() {
        if (instance == null) {
            instance = new FeatureRegistry();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("zenletia_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public HttpResponseData getConfig() {
        return config;
    }

    public void setConfig(HttpResponseData config) {
        this.config = config;
    }

    public void register(String name, Feature feature) {
        // A later register under the same name replaces the earlier feature, and find returns null
        // for a name never registered.
        features.put(name, feature);
    }

    public Feature find(String name) {
        return features.get(name);
    }
}
