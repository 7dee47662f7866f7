/*
 * Base type for an SDK module. It holds a version string and a mutable list of dependency names,
 * and leaves init and start as empty hooks for subclasses to override.
 */
package com.zenletia.internal.sdk.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of the SDK. SdkRegistry inits, then starts, each registered lib after the libs it
 * depends on.
 */
public abstract class BaseSdkLib {
    public final String version;
    private final List<String> dependencies = new ArrayList<>();

    public BaseSdkLib(String version) {
        this.version = version;
    }

    public void addDependency(String name) {
        dependencies.add(name);
    }

    /**
     * Returns the field itself, so later addDependency calls show up in it and callers can change
     * it.
     */
    public List<String> getDependencies() {
        return dependencies;
    }

    public abstract String getName();

    public void init(Context context) {
    }

    public void start(Context context) {
    }
}
