// Stands in for an obfuscated library class the app calls as it attaches its base context; it does nothing here.
package androidx.l;

import android.content.Context;

public class R {
    public static void O(Context context) {
    }
}
