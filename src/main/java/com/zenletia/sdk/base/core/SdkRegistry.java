/*
 * Keeps every registered module and runs separate init and start passes over the BaseSdkLib ones.
 * Each pass records finished libs in its own set. run marks a lib before visiting its
 * dependencies, so a lib named by several others runs once and a cycle ends instead of recursing.
 * initLibs comes before startLibs, and AppState calls them in that order.
 */
package com.zenletia.sdk.base.core;

import android.content.Context;

import com.zenletia.internal.sdk.base.BaseSdkLib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK's registered modules in registration order. Only BaseSdkLibs are inited and started,
 * each once and after the registered libs it depends on.
 */
public class SdkRegistry {
    private static SdkRegistry instance;

    private final List<Object> modules = new ArrayList<>();
    /**
     * Separate sets let the start pass visit libs that the init pass already marked.
     */
    private final Set<BaseSdkLib> inited = new HashSet<>();
    private final Set<BaseSdkLib> started = new HashSet<>();

    public static synchronized SdkRegistry getInstance() {
        if (instance == null) {
            instance = new SdkRegistry();
        }
        return instance;
    }

    public void register(Object module) {
        modules.add(module);
    }

    public void initLibs(Context context) {
        // By index: a lib may register more modules while it is inited.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i) instanceof BaseSdkLib) {
                run((BaseSdkLib) modules.get(i), context, inited, false);
            }
        }
    }

    public void startLibs(Context context) {
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i) instanceof BaseSdkLib) {
                run((BaseSdkLib) modules.get(i), context, started, true);
            }
        }
    }

    private void run(BaseSdkLib lib, Context context, Set<BaseSdkLib> done, boolean start) {
        // Marking first settles cycles: for A depending on B and B on A, run(A) reaches B, B sees
        // A marked and runs, then A runs.
        if (!done.add(lib)) {
            return;
        }
        // Dependencies that are not registered are skipped.
        for (String name : lib.getDependencies()) {
            for (int i = 0; i < modules.size(); i++) {
                Object m = modules.get(i);
                // Every registered lib with a matching name runs, so duplicates of a name all run.
                if (m instanceof BaseSdkLib && name.equals(((BaseSdkLib) m).getName())) {
                    run((BaseSdkLib) m, context, done, start);
                }
            }
        }
        if (start) {
            lib.start(context);
        } else {
            lib.init(context);
        }
    }
}
