// Stands in for the TradPlus ad SDK's event log: writes each event to android.util.Log.
package com.tradplus.ads.common.util;

import android.util.Log;

public class CustomLogUtils {
    private static CustomLogUtils instance;

    public enum TradPlusLog { OPEN_AUTOLOAD, AUTORELOAD_BEGIN, RELOAD_INTO_SCENE }

    public static synchronized CustomLogUtils getInstance() {
        if (instance == null) {
            instance = new CustomLogUtils();
        }
        return instance;
    }

    public void log(TradPlusLog event) {
        Log.i("TradPlus", event.name());
    }

    public void log(TradPlusLog event, String unitId) {
        Log.i("TradPlus", event.name() + " " + unitId);
    }
}
