// Stands in for the TradPlus ad SDK's debug log: writes to android.util.Log.
package com.tradplus.ads.common.util;

import android.util.Log;

public class LogUtil {
    public static void ownShow(String msg) {
        Log.d("TradPlus", msg);
    }
}
