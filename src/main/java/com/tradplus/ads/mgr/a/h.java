/*
 * Schedules ad reloads for one ad unit and hands each approved reload to the subclass through
 * a(int). a() loads the remote config, then asks b(int) for a type-1 load, which must pass the
 * 5-second gap guard on d, as the h runnable's type-5 request must. c(int) checks the local reload
 * config for types 7, 8 and 9 and reports each decision. b() keeps one reused runnable on the
 * thread handler that runs c(8) and then calls b() again, so the loop lasts while auto reload
 * stays enabled.
 */
package com.tradplus.ads.mgr.a;

import com.tradplus.ads.base.common.TPTaskManager;
import com.tradplus.ads.base.config.ConfigLoadManager;
import com.tradplus.ads.common.util.CustomLogUtils;
import com.tradplus.ads.common.util.LogUtil;
import com.tradplus.ads.core.track.LoadLifecycleCallback;
import com.tradplus.ads.mobileads.TradPlus;
import com.tradplus.ads.network.response.ConfigResponse;
import com.tradplus.ads.volley.VolleyError;

/**
 *  广告重加载调度器基类。
 *  实现周期性/手动/场景触发重加载，以及小间隔保护(5s)。
 */
public abstract class h {
    static final int[] b = new int[]{15, 30, 60, 90, 120, 120};

    private final long minLoadInterval = 5000; // 两次加载的最小间隔 5s
    long d;

    long e;
    String c;
    int f;
    /**
     * Requests a type-5 load through b(int), so it is dropped when it fires within 5 seconds of d.
     */
    Runnable h = new Runnable() {
        @Override
        public void run() {
            b(5);
        }
    };
    public boolean g;

    // Default auto check interval, 5 min
    private final long defaultAutoCheckInterval = 5 * 60 * 1000;
    /**
     * The ad unit id keys every config lookup and report; the flag is what a() checks before doing
     * anything.
     */
    public h(String adUnitId, boolean autoLoad) {
        this.c = adUnitId;
        this.g = autoLoad;
    }

    /**
     * Performs the actual load. Exceptions propagate out of c(int) but are swallowed by b(int) and
     * the auto-reload runnable.
     */
    abstract public void a(int reloadType);

    /**
     * The code's last digit is 1 when the reload goes ahead and 0 when refused, e.g. an allowed
     * type 8 sends 201; other types send nothing.
     */
    private void reportReload(boolean reload, int type) {
        LoadLifecycleCallback loadLifecycleCallback = new LoadLifecycleCallback(c, null);
        switch (type) {
            case 7:
                loadLifecycleCallback.reloadEvent(reload ? "301" : "300");
                break;
            case 8:
                loadLifecycleCallback.reloadEvent(reload ? "201" : "200");
                break;
            case 9:
                loadLifecycleCallback.reloadEvent(reload ? "101" : "100");
                break;
            default:
                break;
        }

    }



    /**
     * Returns true only when a local reload config exists, at least last_reload_interval seconds
     * have passed since e, and this type's flag is 1; e.g. a 30 s setting needs 30000 ms, so 10000
     * ms after e is refused. Refusals for types 7, 8 and 9 are reported; other types return false
     * unreported.
     */
    public final boolean c(int type) {
        ConfigResponse.ReloadBean reloadBean = null;
        ConfigResponse config = ConfigLoadManager.getInstance().getLocalConfigResponse(c);
        if (config != null) {
            reloadBean = config.getReload_config();
            boolean valid = false;
            if (reloadBean != null) {
                // The absolute value counts a clock set backwards as elapsed time; while e is 0
                // the gap is the whole epoch time, so the check passes.
                long interval = Math.abs(System.currentTimeMillis() - e);
                long reloadInterval = reloadBean.getLast_reload_interval() * 1000;
                if (interval >= reloadInterval) {
                    switch (type) {
                        case 7:
                            valid = reloadBean.getManual_reload() == 1;
                            reportReload(valid, type);
                            if (valid) {
                                a(type);
                            }
                            break;
                        case 8:
                            valid = reloadBean.getAuto_reload() == 1;
                            reportReload(valid, type);
                            if (valid) {
                                a(type);
                            }
                            break;
                        case 9:
                            valid = reloadBean.getAdscene_reload() == 1;
                            if (valid) {
                                CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.RELOAD_INTO_SCENE);

                            }
                            reportReload(valid, type);
                            if (valid) {
                                a(type);
                            }
                            break;
                    }
                } else {
                    reportReload(false, type);
                }
            } else {
                reportReload(false, type);
            }
            return valid;
        } else {
            reportReload(false, type);
        }
        return false;
    }

    private Runnable autoReloadRunnable;
    /**
     * c(8) runs inside try so a failing load still reaches b() and the schedule survives; stack
     * traces print only in local debug mode.
     */
    private Runnable newAutoReloadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    //调用reload
                    CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTORELOAD_BEGIN);
                    c(8);
                } catch (Exception e) {
                    if (TradPlus.getLocalDebugMode()) {
                        e.printStackTrace();
                    }
                }
                //循环
                b();
            }
        };
    }

    //开启自动检查定时器
    public final void b() {
        if (autoReloadRunnable == null) {
            autoReloadRunnable = newAutoReloadRunnable();
        }
        LogUtil.ownShow("startAutoReloadRunnable reload = ");
        // The pending runnable is removed first, so repeated calls never queue a second copy.
        // Because the runnable is reused, this removal matches what was posted.
        TPTaskManager.getInstance().getThreadHandler().removeCallbacks(autoReloadRunnable);
        // Nothing is posted unless auto_reload is 1, so a disabled or missing config ends the loop
        // after the removal above.
        boolean reload = false;
        long auto_check_interval = defaultAutoCheckInterval;
        ConfigResponse.ReloadBean reloadBean = null;
        ConfigResponse config = ConfigLoadManager.getInstance().getLocalConfigResponse(c);
        if (config != null) {
            reloadBean = config.getReload_config();
        }
        if (reloadBean != null) {
            reload = reloadBean.getAuto_reload() == 1;
            // Seconds become milliseconds, e.g. 60 gives 60000; zero, negative or absent values
            // keep the 5-minute default.
            long auto_reload_check_interval = reloadBean.getAuto_check_interval() * 1000;
            if (auto_reload_check_interval > 0) {
                auto_check_interval = auto_reload_check_interval;
            }
        }
        if (reload) {
            TPTaskManager.getInstance().runOnThreadDelayed(autoReloadRunnable, auto_check_interval);
        }
    }

    //检查广告是否可以加载
    public final void b(int type) {
        // A request 3000 ms after d, for example, returns without loading.
        long interval = Math.abs(System.currentTimeMillis() - d);
        if (interval < minLoadInterval) {
            return;
        }

        try {
            a(type);
        } catch (Exception e) {
            if (TradPlus.getLocalDebugMode()) {
                e.printStackTrace();
            }
        }
    }


    //开启定时加载
    public final void a() {
        if (!g) {
            return;
        }
        CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.OPEN_AUTOLOAD, c);
        // Loads asynchronously; a non-null result triggers a type-1 load, while a null result or a
        // failure starts no load.
        ConfigLoadManager.getInstance().loadConfig(c, new ConfigLoadManager.ConfigLoadListener() {
            @Override
            public void onSuccess(ConfigResponse configResponse) {
                if (configResponse == null) {
                    return;
                }
                h.this.b(1);
            }

            @Override
            public void onFailed(VolleyError error) {

            }
        });
    }
}
