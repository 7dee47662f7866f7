/*
 * Wraps a window's Window.Callback so the node's dispatcher and the registry-wide dispatcher see
 * key, shortcut, touch, trackball and generic motion events around the wrapped callback. Each such
 * event passes five stages in order: node pre, registry pre, wrapped dispatch, node post, registry
 * post. A true from a pre stage returns at once and skips the rest, while a true from a post stage
 * overrides a false from the wrapped callback. Focus changes go to the wrapped callback first and
 * then to both dispatchers; every other method goes straight to wrapped and returns its result
 * unchanged.
 */
package com.zenletia.dispatch;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.lifecycle.ComponentStore;

/**
 * Wraps an activity's Window.Callback and lets the activity's own callbacks
 * and the global callbacks see input events before and after the wrapped
 * callback handles them.
 */
public class DispatchingWindowCallback implements Window.Callback {
    /**
     * Receives every call, but input events only when no pre stage consumed them.
     */
    public Window.Callback wrapped;
    /**
     * Passed as the node argument to both dispatchers; its callbackDispatcher may be null, and
     * then only the registry dispatcher is consulted.
     */
    public ComponentStore activityNode;

    public DispatchingWindowCallback(Window.Callback wrapped, ComponentStore activityNode) {
        this.wrapped = wrapped;
        this.activityNode = activityNode;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        // Menu, panel and window lifecycle calls are forwarded without involving either
        // dispatcher.
        wrapped.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onContentChanged() {
        wrapped.onContentChanged();
    }

    @Override
    public void onAttachedToWindow() {
        wrapped.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        wrapped.onDetachedFromWindow();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        wrapped.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The wrapped callback is told first, then the node's dispatcher, then the registry's;
        // none of them can stop the others.
        wrapped.onWindowFocusChanged(hasFocus);
        if (activityNode.callbackDispatcher != null) {
            activityNode.callbackDispatcher.onWindowFocusChanged(activityNode, hasFocus);
        }
        ActivityRegistry.getInstance().callbackDispatcher.onWindowFocusChanged(activityNode, hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // == 1/3 == The callbacks may consume the event first.
        if (activityNode.callbackDispatcher != null) {
            // Node-level callbacks run before registry-wide ones, so a callback registered on this
            // activity can consume the event before global callbacks see it.
            if (activityNode.callbackDispatcher.preDispatchKeyEvent(activityNode, event)) {
                return true;
            }
        }
        // A true here also skips the wrapped callback and both post stages, so the wrapped
        // callback never receives this key.
        if (ActivityRegistry.getInstance().callbackDispatcher.preDispatchKeyEvent(activityNode, event)) {
            return true;
        }

        // == 2/3 == Let the wrapped callback dispatch the event.
        boolean superRet = wrapped.dispatchKeyEvent(event);

        // == 3/3 == The callbacks may still mark the event as handled.
        if (activityNode.callbackDispatcher != null) {
            // Post stages run whatever the wrapped callback returned, so they see both handled and
            // unhandled events; the node's callbacks again come first.
            if (activityNode.callbackDispatcher.postDispatchKeyEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.postDispatchKeyEvent(activityNode, event)) {
            return true;
        }

        // Reached only when no post stage consumed. Example: wrapped returns false and both post
        // stages return false, so false is returned; had the registry post stage returned true,
        // true would be returned instead.
        return superRet;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // == 1/3 == The callbacks may consume the event first.
        if (activityNode.callbackDispatcher != null) {
            // Shortcut events take the same five stages as dispatchKeyEvent, using the shortcut
            // variant of each callback.
            if (activityNode.callbackDispatcher.preDispatchKeyShortcutEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.preDispatchKeyShortcutEvent(activityNode, event)) {
            return true;
        }

        // == 2/3 == Let the wrapped callback dispatch the event.
        boolean superRet = wrapped.dispatchKeyShortcutEvent(event);

        // == 3/3 ==
        if (activityNode.callbackDispatcher != null) {
            if (activityNode.callbackDispatcher.postDispatchKeyShortcutEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.postDispatchKeyShortcutEvent(activityNode, event)) {
            return true;
        }

        return superRet;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // == 1/3 == The callbacks may consume the event first.
        if (activityNode.callbackDispatcher != null) {
            // A consumed touch pre stage keeps this MotionEvent from the wrapped callback
            // entirely.
            if (activityNode.callbackDispatcher.preDispatchTouchEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.preDispatchTouchEvent(activityNode, event)) {
            return true;
        }

        // == 2/3 == Let the wrapped callback dispatch the event.
        boolean superRet = wrapped.dispatchTouchEvent(event);

        // == 3/3 ==
        if (activityNode.callbackDispatcher != null) {
            if (activityNode.callbackDispatcher.postDispatchTouchEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.postDispatchTouchEvent(activityNode, event)) {
            return true;
        }

        return superRet;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // == 1/3 == The callbacks may consume the event first.
        if (activityNode.callbackDispatcher != null) {
            // Trackball events follow the same pre, wrapped, post order using the trackball
            // variants.
            if (activityNode.callbackDispatcher.preDispatchTrackballEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.preDispatchTrackballEvent(activityNode, event)) {
            return true;
        }

        // == 2/3 == Let the wrapped callback dispatch the event.
        boolean superRet = wrapped.dispatchTrackballEvent(event);

        // == 3/3 ==
        if (activityNode.callbackDispatcher != null) {
            if (activityNode.callbackDispatcher.postDispatchTrackballEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.postDispatchTrackballEvent(activityNode, event)) {
            return true;
        }

        return superRet;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // == 1/3 == The callbacks may consume the event first.
        if (activityNode.callbackDispatcher != null) {
            if (activityNode.callbackDispatcher.preDispatchGenericMotionEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.preDispatchGenericMotionEvent(activityNode, event)) {
            return true;
        }

        // == 2/3 == Let the wrapped callback dispatch the event.
        boolean superRet = wrapped.dispatchGenericMotionEvent(event);

        // == 3/3 ==
        if (activityNode.callbackDispatcher != null) {
            if (activityNode.callbackDispatcher.postDispatchGenericMotionEvent(activityNode, event)) {
                return true;
            }
        }
        if (ActivityRegistry.getInstance().callbackDispatcher.postDispatchGenericMotionEvent(activityNode, event)) {
            return true;
        }

        return superRet;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Action mode, panel, search and accessibility calls below bypass both dispatchers;
        // results come only from the wrapped callback.
        return wrapped.onWindowStartingActionMode(callback);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        wrapped.onActionModeStarted(mode);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return wrapped.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrapped.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrapped.onSearchRequested(searchEvent);
    }

    @Override
    public boolean onSearchRequested() {
        return wrapped.onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return wrapped.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        wrapped.onActionModeFinished(mode);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrapped.dispatchPopulateAccessibilityEvent(event);
    }
}
