/*
 * dpToPx scales density-independent pixels by the context's display metrics; for example, 16 dp at
 * density 2.0 gives 32.0 px.
 */
package com.zenletia.sdk.base.util;

import android.content.Context;
import android.util.TypedValue;

public class ManifestReader {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
