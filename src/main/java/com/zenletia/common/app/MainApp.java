package com.zenletia.common.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.zenletia.common.sdk.SdkManager;

public class MainApp extends Application {

    /**
     * Installs MultiDex right after the base context is attached, which is before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loading the config here runs the SDK setup during app start, and a missing or unreadable
        // config asset throws here.
        SdkManager.getInstance().loadConfig(this);
    }
}
