// Stand-in for Facebook's app-events logger; here it logs nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    /** A logger for this context. */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
