/*
 * Singleton that registers Application activity-lifecycle callbacks once and keeps one
 * ComponentStore node per live activity in an ActivityStack. Each lifecycle event is forwarded to
 * the shared CallbackDispatcher. On creation it also replaces the activity's window callback with
 * a DispatchingWindowCallback bound to that node, so window input is routed per activity.
 * Activities created before init are never pushed, so the null checks drop their later events.
 * allocateKey hands out ids for the per-activity slots that callers keep on each ComponentStore.
 */
package com.zenletia.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.zenletia.dispatch.ActivityStack;
import com.zenletia.dispatch.CallbackDispatcher;
import com.zenletia.dispatch.DispatchingWindowCallback;

/**
 * Tracks the live activities in an ActivityStack and dispatches their lifecycle and window events
 * to the global callbacks.
 */
public class ActivityRegistry {
    private static ActivityRegistry instance;

    /**
     * Public and mutable. Every tracked activity's events go through this object, so assigning
     * another dispatcher redirects all events from then on.
     */
    public CallbackDispatcher callbackDispatcher = new CallbackDispatcher();
    private final ActivityStack stack = new ActivityStack();
    private boolean initialized;
    private int nextKey;

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public void init(Context context) {
        // Without this guard a second init would register a second listener, pushing two nodes per
        // activity and firing every event twice.
        if (initialized) {
            return;
        }
        initialized = true;
        // Needs a context whose application context is an Application, because the cast throws
        // otherwise.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ComponentStore node = new ComponentStore(activity);
                stack.push(node);
                Window window = activity.getWindow();
                // The wrapper gets the window's previous callback together with this node, while
                // activities created before init keep their original callback.
                window.setCallback(new DispatchingWindowCallback(window.getCallback(), node));
                callbackDispatcher.onActivityCreated(node);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Uses bringToFront instead of findNode, so starting an activity is what reorders
                // the stack that getTopActivity reads.
                ComponentStore node = stack.bringToFront(activity);
                if (node != null) {
                    callbackDispatcher.onActivityStarted(node);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ComponentStore node = stack.findNode(activity);
                if (node != null) {
                    callbackDispatcher.onActivityResumed(node);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ComponentStore node = stack.findNode(activity);
                if (node != null) {
                    callbackDispatcher.onActivityPaused(node);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ComponentStore node = stack.findNode(activity);
                if (node != null) {
                    callbackDispatcher.onActivityStopped(node);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                ComponentStore node = stack.findNode(activity);
                if (node != null) {
                    callbackDispatcher.onActivitySaveInstanceState(node);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ComponentStore node = stack.findNode(activity);
                if (node != null) {
                    // Listeners get onActivityDestroyed while the node is still in the stack, so
                    // lookups made during that callback still find it; the node is removed only
                    // afterwards.
                    callbackDispatcher.onActivityDestroyed(node);
                    stack.remove(node);
                }
            }
        });
    }

    public void addCallback(ActivityCallback callback) {
        callbackDispatcher.addCallback(callback);
    }

    /**
     * The store of a live activity, or null when it is not tracked (created before init).
     */
    public ComponentStore getStore(Activity activity) {
        return stack.findNode(activity);
    }

    public ComponentStore getTopActivity() {
        return stack.getTop();
    }

    /**
     * A new key for a per-activity slot in ComponentStore.
     */
    public synchronized int allocateKey() {
        // The pre-increment makes the first key 1, so 0 is never handed out; synchronized so two
        // callers never get the same key.
        return ++nextKey;
    }
}
