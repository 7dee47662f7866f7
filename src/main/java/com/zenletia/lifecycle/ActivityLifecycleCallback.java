/*
 * Gives every lifecycle method an empty body and every pre and post hook a false return, so input
 * passes on untouched. A subclass that extends this class instead of implementing the interface
 * only has to write the methods it uses.
 */
package com.zenletia.lifecycle;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * ActivityCallback adapter: override only what you need. Events are never consumed.
 */
public class ActivityLifecycleCallback implements ActivityCallback {

    /**
     * None of the lifecycle bodies does anything, so an override has no need to call super.
     */
    @Override
    public void onActivityCreated(ComponentStore node) {
    }

    @Override
    public void onActivityStarted(ComponentStore node) {
    }

    @Override
    public void onActivityResumed(ComponentStore node) {
    }

    @Override
    public void onActivityPaused(ComponentStore node) {
    }

    @Override
    public void onActivityStopped(ComponentStore node) {
    }

    @Override
    public void onActivitySaveInstanceState(ComponentStore node) {
    }

    @Override
    public void onActivityDestroyed(ComponentStore node) {
    }

    @Override
    public void onWindowFocusChanged(ComponentStore node, boolean hasFocus) {
    }

    @Override
    public boolean preDispatchKeyEvent(ComponentStore node, KeyEvent event) {
        // Returning false leaves the key event to the normal dispatch; an override that returns
        // true consumes it instead.
        return false;
    }

    @Override
    public boolean postDispatchKeyEvent(ComponentStore node, KeyEvent event) {
        return false;
    }

    @Override
    public boolean preDispatchKeyShortcutEvent(ComponentStore node, KeyEvent event) {
        return false;
    }

    @Override
    public boolean postDispatchKeyShortcutEvent(ComponentStore node, KeyEvent event) {
        return false;
    }

    @Override
    public boolean preDispatchTouchEvent(ComponentStore node, MotionEvent event) {
        // A subclass that returns true here consumes the touch event before dispatch, under the
        // interface contract.
        return false;
    }

    @Override
    public boolean postDispatchTouchEvent(ComponentStore node, MotionEvent event) {
        // The post hooks run around the same events after dispatch, and their false return here
        // has no effect on the event.
        return false;
    }

    @Override
    public boolean preDispatchTrackballEvent(ComponentStore node, MotionEvent event) {
        return false;
    }

    @Override
    public boolean postDispatchTrackballEvent(ComponentStore node, MotionEvent event) {
        return false;
    }

    @Override
    public boolean preDispatchGenericMotionEvent(ComponentStore node, MotionEvent event) {
        return false;
    }

    @Override
    public boolean postDispatchGenericMotionEvent(ComponentStore node, MotionEvent event) {
        return false;
    }
}
