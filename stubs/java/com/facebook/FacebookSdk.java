// Stand-in for the Facebook SDK entry point. The real SDK initialises itself as the app starts,
// so here it is always initialised.
package com.facebook;

public class FacebookSdk {
    public static boolean isInitialized() {
        return true;
    }
}
