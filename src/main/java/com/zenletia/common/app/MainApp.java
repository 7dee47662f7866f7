package com.zenletia.common.app;

import android.app.Application;
import android.content.Context;

import androidx.l.R;

import com.zenletia.common.sdk.SdkManager;

public class MainApp extends Application {

    /**
     * Calls into R.O right after the base context is attached, which is before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        R.O(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loading the config here runs the SDK setup during app start, and a missing or unreadable
        // config asset throws here.
        SdkManager.getInstance().loadConfig(this);
    }
}
