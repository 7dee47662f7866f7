/*
 * Singleton that stores one integer count per key in a private SharedPreferences file and wraps
 * each read in a new LaunchRecord. init must run before getRecord or setShowCount, because prefs
 * is null until then. Using the application context means the singleton never holds on to an
 * activity.
 */
package com.zenletia.internal.sdk.tpwel;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenletia.internal.sdk.tpwel.bean.LaunchRecord;

/**
 * Keeps the splash show counts per placement key in SharedPreferences.
 */
public class LaunchRecordStore {
    private static LaunchRecordStore instance;
    private SharedPreferences prefs;

    public static synchronized LaunchRecordStore getInstance() {
        if (instance == null) {
            instance = new LaunchRecordStore();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("zenletia_launch_records", Context.MODE_PRIVATE);
    }

    /**
     * A key never shown yet gets a record with showCount 0.
     */
    public LaunchRecord getRecord(String key) {
        LaunchRecord record = new LaunchRecord();
        record.showCount = prefs.getInt(key, 0);
        return record;
    }

    public void setShowCount(String key, int count) {
        prefs.edit().putInt(key, count).apply();
    }
}
