/*
 * Sets up the app's SDKs once per process from an SdkConfig and then tracks per-activity SdkApi
 * handlers. MainApp calls loadConfig from onCreate, which parses the JSON and hands it to initSdk.
 * In the main process initSdk registers login and pay plugins, starts TradPlus, AppState, the
 * splash manager and Bugly, and registers activity lifecycle callbacks. Activities call
 * bindActivity only after that; the callbacks then forward start, resume, pause and stop to the
 * bound SdkApi and drop it on destroy. The config and the handler map are shared state held by the
 * single instance.
 */
package com.zenletia.common.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;
import com.zenletia.googlepay.GooglePayClient;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.internal.sdk.pay.PaySdkLib;
import com.zenletia.login.provider.FacebookLogin;
import com.zenletia.login.provider.GoogleLoginProvider;
import com.zenletia.login.provider.TwitterLogin;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.base.InitCallback;
import com.zenletia.sdk.base.core.SdkRegistry;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.pay.PayApi;
import com.zenletia.sdk.tpwel.SplashCallback;
import com.zenletia.sdk.tpwel.SplashManager;
import com.zenletia.sdk.tpwel.ZenletiaSplashActivity;
import com.tradplus.ads.open.TradPlusSdk;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkManager {

    /**
     * Created lazily under the class lock in getInstance, so one exists per process.
     */
    private static SdkManager instance;
    /**
     * Created only in the main process by initSdk; holds a strong reference to each bound activity
     * until onActivityDestroyed removes it.
     */
    private Map<Activity, SdkApi> activityHandlers;
    /**
     * Points at the most recently bound activity, weakly so it does not keep that activity alive.
     */
    private WeakReference<Activity> activityRef;
    private SdkConfig config;
    /**
     * Set at the end of initSdk in the main process, or right after the process check in other
     * processes; it stops setup from running twice and gates bindActivity.
     */
    private boolean initialized;

    private SdkManager() {
    }

    /**
     * Locks on every call, not just the first, so concurrent first calls from different threads
     * still get one instance.
     */
    public static SdkManager getInstance() {
        synchronized (SdkManager.class) {
            if (instance == null) {
                instance = new SdkManager();
            }
            return instance;
        }
    }

    /**
     * Reads one manifest meta-data entry for this app as a string, e.g. an integer 42 becomes
     * "42"; returns null when the key is absent, there is no meta-data, or the package lookup
     * fails.
     */
    public static String getMetaData(Context context, String metaName) {
        String value;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object valueObj;
            if (info.metaData != null && (valueObj = info.metaData.get(metaName)) != null) {
                value = String.valueOf(valueObj);
            } else {
                value = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }

    private void initOtherProcess(String processName, Context context, SdkConfig config) {
    }

    /**
     * Finds this process's name by matching its pid in the running process list; returns null if
     * the service or list is unavailable or no entry matches, which initSdk then treats as a
     * non-main process.
     */
    private String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == android.os.Process.myPid() && processInfo.processName != null) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Registers Google, Facebook and Twitter login providers, makes the pay manager create Google
     * Pay channels, and registers the pay library with the SDK registry; initSdk calls it before
     * starting TradPlus and AppState.
     */
    private void initPlugins(Context context, SdkConfig config) {
        LoginHelper helper = (LoginHelper) LoginManager2.getInstance();
        helper.addProvider(new GoogleLoginProvider(9001));
        helper.addProvider(new FacebookLogin());
        helper.addProvider(new TwitterLogin());
        ((PayManager) PayApi.getInstance()).setChannelFactory(GooglePayClient::new);
        SdkRegistry.getInstance().register(new PaySdkLib());
    }

    private void onInitDone(Context context, SdkConfig config) {
    }

    /**
     * Creates a new SdkApi for the activity, records it for the lifecycle callbacks and
     * initializes it; binding the same activity twice replaces its earlier handler in the map.
     * Throws if initSdk has not finished.
     */
    public SdkApi bindActivity(Activity activity) {
        if (!initialized) {
            throw new IllegalStateException("Not initialed");
        }
        SdkApi sdkApi = new SdkApi(activity);
        activityHandlers.put(activity, sdkApi);
        activityRef = new WeakReference<>(activity);
        sdkApi.initialize();
        return sdkApi;
    }

    /**
     * Reads assets/zenletia/sdk.json and passes it to initSdk. An IOException is rethrown unchecked,
     * so a missing file fails app start.
     */
    public void loadConfig(Context context) {
        try {
            try (InputStreamReader is = new InputStreamReader(context.getAssets().open("zenletia/sdk.json"))) {
                SdkConfig config = new Gson().fromJson(is, SdkConfig.class);
                initSdk(context, config);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void initSdk(Context context, SdkConfig config) {
        // Later calls, including a second loadConfig, return without touching the stored config.
        if (initialized) return;
        // Derives bannerType and welStyle before anything below reads getWelStyle.
        config.init(context);
        this.config = config;

        boolean debug;
        String processName = getProcessName(context);
        // Processes other than the main one skip the full SDK setup
        if (!TextUtils.equals(context.getPackageName(), processName)) {
            initOtherProcess(processName, context, config);
            initialized = true;
            return;
        }
        // True for debuggable builds; passed to Bugly below.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        activityHandlers = new HashMap<>();


        Application app = (Application) context.getApplicationContext();
        // Registered on the application context so it sees every activity, but it acts only on
        // activities present in activityHandlers, that is those passed to bindActivity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                SdkApi sdkApi = activityHandlers.get(activity);
                if (sdkApi != null) {
                    sdkApi.onStart();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                SdkApi sdkApi = activityHandlers.get(activity);
                if (sdkApi != null) {
                    sdkApi.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                SdkApi sdkApi = activityHandlers.get(activity);
                if (sdkApi != null) {
                    sdkApi.onPause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                SdkApi sdkApi = activityHandlers.get(activity);
                if (sdkApi != null) {
                    sdkApi.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing rather than just reading releases the strong reference to the destroyed
                // activity, and lets its SdkApi detach its pay listener.
                SdkApi sdkApi = activityHandlers.remove(activity);
                if (sdkApi != null) {
                    sdkApi.removePayListener();
                }
            }
        });

        initPlugins(context, config);
        // Started with the app ID from config; the open ad unit ID goes to SplashManager below.
        TradPlusSdk.initSdk(context, config.getTradplusAppId());
        // The array always has two slots, and a disabled policy leaves a null, e.g. only policy 2
        // gives {null, "zenletia/policy2.html"}.
        if (config.isZenletiaPolicy1() || config.isZenletiaPolicy2()) {
            AppState.getInstance().setPolicyFiles(new String[]{
                    config.isZenletiaPolicy1() ? "zenletia/policy.html" : null,
                    config.isZenletiaPolicy2() ? "zenletia/policy2.html" : null});
        }
        // When AppState reports onInitSuccess, silent login runs if the config enables it,
        // regardless of the boolean passed; onInitError does nothing.
        AppState.getInstance().init(context, new InitCallback() {
            @Override
            public void onInitSuccess(boolean success) {
                Log.d("SdkApi", "ZenletiaSdk.onInitSuccess: " + success);
                if (config.isSilentLogin()) {
                    LoginManager2.getInstance().silentLogin();
                }
            }

            @Override
            public void onInitError(Throwable throwable, String msg) {
            }
        });
        // Seconds to wait, where zero or less means the default of 2; e.g. 2 gives
        // setWaitTime(2000) and 0.75 gives 750 ms.
        float waitLoadTime = config.getWaitLoadTime() <= 0 ? 2 : config.getWaitLoadTime();
        SplashManager.getInstance().setWaitTime((long) (waitLoadTime * 1000));
        SplashManager.getInstance().setWelStyle(config.getWelStyle());
        SplashManager.getInstance().setOpenAdUnitId(config.getTradplusOpenAdUnitId());
        // When the splash finishes, the activity named by mainActivityClass is started from the
        // splash activity; if the class name is missing or cannot be loaded the exception is only
        // printed, so no main activity opens.
        SplashManager.getInstance().setCallback(new SplashCallback() {
            @Override
            public void onSplashFinished(ZenletiaSplashActivity activity) {
                try {
                    Class<?> activityClz = Class.forName(config.getMainActivityClass());
                    Intent intent = new Intent(activity, activityClz);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Initialized last, with the debug flag taken from the application's debuggable bit.
        CrashReport.initCrashReport(context.getApplicationContext(),
                config.getBuglyAppId(), debug);
        initialized = true;
        onInitDone(context, config);
    }

    /**
     * Package-private; returns null before initSdk has run.
     */
    SdkConfig getConfig() {
        return config;
    }
}
