/*
 * Fans each ActivityCallback call out to a list of callbacks in registration order, counting
 * nested dispatches in dispatchDepth. Every method raises the depth before iterating and calls
 * endDispatch afterwards; an addCallback made while the depth is above zero is queued in deferred
 * and performed when the outermost dispatch ends. The boolean event methods stop at the first
 * callback returning true and return that result, or false when the list is empty or no callback
 * consumes.
 */
package com.zenletia.dispatch;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenletia.lifecycle.ActivityCallback;
import com.zenletia.lifecycle.ComponentStore;

import java.util.LinkedList;

/**
 * Forwards every call to all registered callbacks. For the event methods the
 * first callback that consumes the event stops the forwarding.
 * Callbacks added during a dispatch are added once the dispatch ends.
 */
public class CallbackDispatcher implements ActivityCallback {

    /**
     * Kept in the order added; duplicates are not rejected, so a callback added twice runs twice
     * per dispatch.
     */
    public LinkedList<ActivityCallback> callbacks = new LinkedList<>();
    /**
     * Adds requested during a dispatch; each re-calls addCallback once the depth is back to zero.
     */
    public LinkedList<Runnable> deferred = new LinkedList<>();

    /**
     * Number of dispatches on the call stack; it goes above one when a callback triggers another
     * dispatch on this object from inside its handler.
     */
    public int dispatchDepth;

    /**
     * Lowers the depth and drains the queue only when the outermost dispatch ends; a depth already
     * at zero is left alone. Example: a callback in onActivityPaused calls onActivityStopped, the
     * depth goes 1, 2, back to 1, and queued adds wait until it reaches 0.
     */
    private void endDispatch() {
        if (dispatchDepth > 0) {
            dispatchDepth--;
            if (dispatchDepth == 0) {
                // Each queued add runs with the depth at zero, so it appends straight to callbacks
                // instead of being queued again.
                while (deferred.size() > 0) {
                    // Now run post-add "addCallback" requests.
                    deferred.removeFirst().run();
                }
            }
        }
    }

    public void addCallback(final ActivityCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null.");
        }

        // Appending to callbacks while a for-each over it is running would make the LinkedList
        // iterator throw ConcurrentModificationException on its next step, hence the deferral.
        if (dispatchDepth > 0) {
            // We are in a dispatch on the callbacks, so schedule the add for later.
            deferred.add(new Runnable() {
                @Override
                public void run() {
                    // Runs after the depth is back to zero, so this call takes the direct branch.
                    addCallback(callback);
                }
            });
        } else {
            callbacks.add(callback);
        }
    }

    // ======================================================= //
    //          ActivityCallback interface                     //
    // ======================================================= //
    @Override
    public void onActivityStopped(ComponentStore node) {
        // Raising the depth before the loop is what routes any addCallback made by a callback into
        // the deferred queue.
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivityStopped(node);
        }
        endDispatch();
    }

    @Override
    public boolean preDispatchGenericMotionEvent(ComponentStore node, MotionEvent event) {
        dispatchDepth++;
        // Stays false for an empty list; otherwise it holds the last called callback's answer,
        // which is true only when that callback stopped the loop.
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.preDispatchGenericMotionEvent(node, event);
            // Callbacks after the consuming one are not called, so registration order decides
            // priority.
            if (consume) {
                break;
            }
        }
        // Runs on both the consuming and non-consuming paths, so adds queued during the event
        // still apply.
        endDispatch();
        return consume;
    }

    @Override
    public void onActivitySaveInstanceState(ComponentStore node) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivitySaveInstanceState(node);
        }
        endDispatch();
    }

    @Override
    public boolean postDispatchGenericMotionEvent(ComponentStore node, MotionEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.postDispatchGenericMotionEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public void onActivityCreated(ComponentStore node) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivityCreated(node);
        }
        endDispatch();
    }

    @Override
    public void onWindowFocusChanged(ComponentStore node, boolean hasFocus) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            // Every callback gets the same hasFocus value, and none can stop the loop.
            callback.onWindowFocusChanged(node, hasFocus);
        }
        endDispatch();
    }

    @Override
    public boolean preDispatchKeyEvent(ComponentStore node, KeyEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.preDispatchKeyEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public boolean preDispatchTouchEvent(ComponentStore node, MotionEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.preDispatchTouchEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public void onActivityPaused(ComponentStore node) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivityPaused(node);
        }
        endDispatch();
    }

    @Override
    public boolean postDispatchKeyShortcutEvent(ComponentStore node, KeyEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.postDispatchKeyShortcutEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public boolean postDispatchTrackballEvent(ComponentStore node, MotionEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.postDispatchTrackballEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public void onActivityStarted(ComponentStore node) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivityStarted(node);
        }
        endDispatch();
    }

    @Override
    public boolean postDispatchKeyEvent(ComponentStore node, KeyEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.postDispatchKeyEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public boolean postDispatchTouchEvent(ComponentStore node, MotionEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.postDispatchTouchEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public void onActivityDestroyed(ComponentStore node) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivityDestroyed(node);
        }
        endDispatch();
    }

    @Override
    public void onActivityResumed(ComponentStore node) {
        dispatchDepth++;
        for (ActivityCallback callback : callbacks) {
            callback.onActivityResumed(node);
        }
        endDispatch();
    }

    @Override
    public boolean preDispatchKeyShortcutEvent(ComponentStore node, KeyEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.preDispatchKeyShortcutEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

    @Override
    public boolean preDispatchTrackballEvent(ComponentStore node, MotionEvent event) {
        dispatchDepth++;
        boolean consume = false;
        for (ActivityCallback callback : callbacks) {
            consume = callback.preDispatchTrackballEvent(node, event);
            if (consume) {
                break;
            }
        }
        endDispatch();
        return consume;
    }

}
