// Stands in for the TradPlus ad SDK's load tracker: a reload event is written to android.util.Log
// (tag "TradPlus", "reloadEvent <unit> <event>") instead of being reported to its servers.
package com.tradplus.ads.core.track;

import android.util.Log;

public class LoadLifecycleCallback {
    private final String unitId;

    /** The second argument is not used here. */
    public LoadLifecycleCallback(String unitId, Object extra) {
        this.unitId = unitId;
    }

    public void reloadEvent(String event) {
        Log.i("TradPlus", "reloadEvent " + unitId + " " + event);
    }
}
