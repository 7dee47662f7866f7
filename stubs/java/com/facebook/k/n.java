// Stand-in for Facebook's app-events logger (obfuscated name); here it logs nothing.
package com.facebook.k;

import android.content.Context;

public class n {
    private n() {
    }

    /** A logger for this context. */
    public static n O(Context context) {
        return new n();
    }
}
