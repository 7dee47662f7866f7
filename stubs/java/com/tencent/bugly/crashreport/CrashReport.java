// Stands in for the Bugly crash reporter (the real one reports to its maker's servers): here it only logs the call.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "initCrashReport " + appId + " debug=" + debug);
    }
}
