// Stands in for the TradPlus ad SDK's settings: the local debug mode is off here.
package com.tradplus.ads.mobileads;

public class TradPlus {
    public static boolean getLocalDebugMode() {
        return false;
    }
}
