// Stands in for the Unity engine's player view: an empty FrameLayout that takes the host's lifecycle and
// input calls (no game runs here) and logs the messages sent to game objects.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /**
     * The events listener is dropped, so neither callback ever fires, whereas Unity calls them
     * when the player unloads or the game quits.
     */
    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        setFocusable(true);
    }

    public static void UnitySendMessage(String obj, String method, String arg) {
        Log.i("Unity", "UnitySendMessage " + obj + "." + method + "(" + arg + ")");
    }

    /** Key and motion events; the player takes every one. */
    public boolean injectEvent(InputEvent event) {
        return true;
    }

    public void configurationChanged(Configuration config) {
    }

    public void newIntent(Intent intent) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void lowMemory() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void destroy() {
    }
}
