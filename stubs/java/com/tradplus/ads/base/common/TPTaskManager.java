// Stands in for the TradPlus ad SDK's task manager: one background thread with a Handler for delayed work.
package com.tradplus.ads.base.common;

import android.os.Handler;
import android.os.HandlerThread;

public class TPTaskManager {
    private static TPTaskManager instance;
    private final Handler threadHandler;

    private TPTaskManager() {
        HandlerThread thread = new HandlerThread("TPTaskThread");
        thread.start();
        threadHandler = new Handler(thread.getLooper());
    }

    public static synchronized TPTaskManager getInstance() {
        if (instance == null) {
            instance = new TPTaskManager();
        }
        return instance;
    }

    public Handler getThreadHandler() {
        return threadHandler;
    }

    public void runOnThreadDelayed(Runnable runnable, long delayMillis) {
        threadHandler.postDelayed(runnable, delayMillis);
    }
}
