// Stand-in for Twitter Kit's logger; it logs nothing here.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    public DefaultLogger(int level) {
    }
}
