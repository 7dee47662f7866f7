/*
 * One record per activity: next and previous link it into the ActivityStack, and a SparseArray
 * keyed by int holds any objects stored for that activity. get returns null for a key that was
 * never put, and put under an existing key replaces the old value.
 */
package com.zenletia.lifecycle;

import android.app.Activity;
import android.util.SparseArray;

import com.zenletia.dispatch.CallbackDispatcher;

/**
 * One per live activity: its node in the ActivityStack and a store of per-activity objects under
 * keys from ActivityRegistry.allocateKey().
 */
public class ComponentStore {
    public ComponentStore next;
    public ComponentStore previous;
    /**
     * The activity's own callbacks; null while none are set.
     */
    public CallbackDispatcher callbackDispatcher;

    private final Activity activity;
    private final SparseArray<Object> slots = new SparseArray<>();

    public ComponentStore(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Object get(int key) {
        return slots.get(key);
    }

    public void put(int key, Object value) {
        slots.put(key, value);
    }
}
