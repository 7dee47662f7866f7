/*
 * Robolectric tests drive h through an anonymous subclass whose a(int) override records each
 * argument in reloads. Config is set through ConfigLoadManager for "tp_unit", logged messages are
 * read back from the "TradPlus" tag, and time passes by idling the shadow looper of
 * TPTaskManager's thread handler.
 */
package com.tradplus.ads.mgr.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tradplus.ads.base.common.TPTaskManager;
import com.tradplus.ads.base.config.ConfigLoadManager;
import com.tradplus.ads.network.response.ConfigResponse;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The ad SDK's reload scheduler h, through a subclass that records its reloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReloadSchedulerTest {
    private static final String UNIT = "tp_unit";
    private final List<Integer> reloads = new ArrayList<>();
    private ConfigResponse.ReloadBean bean;
    private h scheduler;

    @Before
    public void setUp() {
        scheduler = newScheduler(true);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private h newScheduler(boolean autoLoad) {
        return new h(UNIT, autoLoad) {
            @Override
            public void a(int reloadType) {
                reloads.add(reloadType);
            }
        };
    }

    /**
     * Keeps the new ReloadBean in bean, so a test can later change the live config, as the
     * auto-check test does.
     */
    private void configure(int manual, int auto, int scene, int lastInterval, int checkInterval) {
        ConfigResponse config = new ConfigResponse();
        bean = new ConfigResponse.ReloadBean();
        bean.setManual_reload(manual);
        bean.setAuto_reload(auto);
        bean.setAdscene_reload(scene);
        bean.setLast_reload_interval(lastInterval);
        bean.setAuto_check_interval(checkInterval);
        config.setReload_config(bean);
        ConfigLoadManager.getInstance().setLocalConfigResponse(UNIT, config);
    }

    /**
     * Drops startAutoReload messages and clears the log, so each call returns only what was logged
     * since the previous call.
     */
    private static List<String> events() {
        List<String> out = ShadowLog.getLogsForTag("TradPlus").stream().map(l -> l.msg)
                .filter(m -> !m.startsWith("startAutoReload")).collect(Collectors.toList());
        ShadowLog.clear();
        return out;
    }

    private static List<String> list(String... items) {
        List<String> out = new ArrayList<>();
        for (String i : items) {
            // Example: "reloadEvent 300" becomes "reloadEvent tp_unit 300"; other items stay as
            // given.
            out.add(i.startsWith("reloadEvent") ? i.replace("reloadEvent", "reloadEvent " + UNIT) : i);
        }
        return out;
    }

    private static ShadowLooper taskLooper() {
        return shadowOf(TPTaskManager.getInstance().getThreadHandler().getLooper());
    }

    @Test
    public void checkReloadGuardsFlagsIntervalAndReportsEvents() {
        // With d 1000 ms in the past, b(3) must not reach the override; with d 6000 ms in the
        // past, b(4) must.
        scheduler.d = System.currentTimeMillis() - 1000;
        scheduler.b(3);
        scheduler.d = System.currentTimeMillis() - 6000;
        scheduler.b(4);
        assertEquals(List.of(4), reloads);
        reloads.clear();

        // The || chain keeps calling only while each result is false, so three logged events show
        // that all three calls ran and refused.
        assertFalse(scheduler.c(7) || scheduler.c(8) || scheduler.c(9));
        assertEquals(list("reloadEvent 300", "reloadEvent 200", "reloadEvent 100"), events());
        ConfigLoadManager.getInstance().setLocalConfigResponse(UNIT, new ConfigResponse());
        assertFalse(scheduler.c(8));
        assertEquals(list("reloadEvent 200"), events());

        configure(1, 1, 1, 30, 0);
        // last_reload_interval is 30, so e set 25 s back must still refuse all three calls. At 31
        // s back, the && chain requires all three to pass, in order.
        scheduler.e = System.currentTimeMillis() - 25000;
        assertFalse(scheduler.c(7) || scheduler.c(8) || scheduler.c(9));
        assertEquals(list("reloadEvent 300", "reloadEvent 200", "reloadEvent 100"), events());
        scheduler.e = System.currentTimeMillis() - 31000;
        assertTrue(scheduler.c(7) && scheduler.c(8) && scheduler.c(9));
        assertEquals(List.of(7, 8, 9), reloads);
        assertEquals(list("reloadEvent 301", "reloadEvent 201", "RELOAD_INTO_SCENE", "reloadEvent 101"), events());
        reloads.clear();

        configure(0, 0, 0, 0, 0);
        // Four calls are made but only three messages are expected, so c(5) must log nothing.
        assertFalse(scheduler.c(7) || scheduler.c(8) || scheduler.c(9) || scheduler.c(5));
        assertEquals(list("reloadEvent 300", "reloadEvent 200", "reloadEvent 100"), events());
        assertTrue(reloads.isEmpty());
    }

    @Test
    public void autoCheckLoopRepostsAtConfiguredIntervalOnlyWhileAutoReloadIsOn() {
        configure(0, 1, 0, 0, 60);
        // The second b() must not start another loop: after 60 s exactly one reload, of type 8, is
        // recorded.
        scheduler.b();
        scheduler.b();
        taskLooper().idleFor(Duration.ofSeconds(59));
        assertTrue(reloads.isEmpty());
        taskLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(8), reloads);
        taskLooper().idleFor(Duration.ofSeconds(60));
        assertEquals(List.of(8, 8), reloads);

        // Setting the interval to 0 does not shorten the tick already pending, which fires after
        // 60 s. The next tick then comes 300 s later.
        bean.setAuto_check_interval(0);
        taskLooper().idleFor(Duration.ofSeconds(60));
        assertEquals(3, reloads.size());
        taskLooper().idleFor(Duration.ofSeconds(299));
        assertEquals(3, reloads.size());
        taskLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(4, reloads.size());

        // With auto_reload off, after one b() call and a cleared log, ten minutes of looper time
        // must log nothing.
        bean.setAuto_reload(0);
        scheduler.b();
        events();
        taskLooper().idleFor(Duration.ofMinutes(10));
        assertTrue(events().isEmpty());
    }

    @Test
    public void startAutoLoadNeedsAutoLoadAndAConfig() {
        // A scheduler built with autoLoad false logs nothing. The default one logs OPEN_AUTOLOAD,
        // but it reaches the override, with type 1, only once a config is set.
        newScheduler(false).a();
        assertTrue(events().isEmpty());
        scheduler.a();
        assertEquals(list("OPEN_AUTOLOAD " + UNIT), events());
        assertTrue(reloads.isEmpty());
        configure(0, 0, 0, 0, 0);
        scheduler.a();
        assertEquals(List.of(1), reloads);
    }
}
