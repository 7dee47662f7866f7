// Stands in for the TradPlus ad SDK's entry point: initSdk only logs the app id, as the stand-in ads need no setup.
package com.tradplus.ads.open;

import android.content.Context;
import android.util.Log;

public class TradPlusSdk {
    public static void initSdk(Context context, String appId) {
        Log.i("TradPlus", "initSdk " + appId);
    }
}
