// Stands in for the TradPlus ad SDK's banner: a plain empty view.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class TPBanner extends FrameLayout {
    public TPBanner(Context context) {
        super(context);
    }
}
