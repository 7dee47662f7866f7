/*
 * Contract for observers of every tracked activity. Each method receives the ComponentStore of the
 * activity concerned, through which a listener reaches the Activity and its keyed slots. The
 * lifecycle methods match the platform activity callbacks but pass no Bundle, and each pre and
 * post pair brackets one kind of window input: keys, key shortcuts, touches, trackball and generic
 * motion.
 */
package com.zenletia.lifecycle;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Activity lifecycle and window events, dispatched by CallbackDispatcher. An event method that
 * returns true consumes the event.
 */
public interface ActivityCallback {

    void onActivityCreated(ComponentStore node);

    void onActivityStarted(ComponentStore node);

    void onActivityResumed(ComponentStore node);

    void onActivityPaused(ComponentStore node);

    void onActivityStopped(ComponentStore node);

    void onActivitySaveInstanceState(ComponentStore node);

    void onActivityDestroyed(ComponentStore node);

    void onWindowFocusChanged(ComponentStore node, boolean hasFocus);

    boolean preDispatchKeyEvent(ComponentStore node, KeyEvent event);

    boolean postDispatchKeyEvent(ComponentStore node, KeyEvent event);

    boolean preDispatchKeyShortcutEvent(ComponentStore node, KeyEvent event);

    boolean postDispatchKeyShortcutEvent(ComponentStore node, KeyEvent event);

    boolean preDispatchTouchEvent(ComponentStore node, MotionEvent event);

    boolean postDispatchTouchEvent(ComponentStore node, MotionEvent event);

    boolean preDispatchTrackballEvent(ComponentStore node, MotionEvent event);

    boolean postDispatchTrackballEvent(ComponentStore node, MotionEvent event);

    boolean preDispatchGenericMotionEvent(ComponentStore node, MotionEvent event);

    boolean postDispatchGenericMotionEvent(ComponentStore node, MotionEvent event);
}
