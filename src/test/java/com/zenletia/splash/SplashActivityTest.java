package com.zenletia.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletia.apistub.ApiServer;
import com.zenletia.internal.sdk.tpwel.LaunchRecordStore;
import com.zenletia.internal.sdk.tpwel.widget.ProgressDrawable;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.tpwel.R;
import com.zenletia.sdk.tpwel.SplashManager;
import com.zenletia.sdk.tpwel.ZenletiaSplashActivity;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The launcher splash: logo, progress, splash ad, then the game activity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static void assertGameStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String progressOf(ZenletiaSplashActivity a) {
        return ((TextView) a.findViewById(R.id.zenletia_tv_progress)).getText().toString();
    }

    @Test
    public void launcherShowsLogoAndSplashAdThenStartsGame() {
        ZenletiaSplashActivity a = Robolectric.buildActivity(ZenletiaSplashActivity.class).setup().get();
        ImageView progress = a.findViewById(R.id.zenletia_iv_progress);
        assertTrue(progress.getDrawable() instanceof ProgressDrawable);
        assertEquals(a.getColor(R.color.zenletia_wel_blue),
                ((ColorDrawable) ((android.view.View) progress.getParent()).getBackground()).getColor());
        TestSupport.waitFor(a::isFinishing);
        assertEquals(1, LaunchRecordStore.getInstance().getRecord("tp_splash_open").showCount);
        assertGameStarted();
        assertTrue(progressOf(a), progressOf(a).matches("Loading \\d+\\.\\d{2}%"));
        TestSupport.idleFor(3000);
        assertEquals("Loading 100.00%", progressOf(a));
    }

    @Test
    public void withoutAdSplashWaitsConfiguredTimeAndInitErrorLeavesAtOnce() throws Exception {
        TestSupport.waitFor(() -> AppState.getInstance().getState() == 2);
        SplashManager.getInstance().placementId = null;
        ZenletiaSplashActivity a = Robolectric.buildActivity(ZenletiaSplashActivity.class).setup().get();
        TestSupport.idleFor(1500);
        assertTrue(progressOf(a).matches("Loading 5\\d\\.\\d\\d%"));
        TestSupport.idleFor(1400);
        assertFalse(a.isFinishing());
        TestSupport.idleFor(200);
        assertTrue(a.isFinishing());
        assertGameStarted();
        assertEquals(0, LaunchRecordStore.getInstance().getRecord("tp_splash_open").showCount);

        Field error = AppState.class.getDeclaredField("error");
        error.setAccessible(true);
        error.set(AppState.getInstance(), new IllegalStateException("lib init failed"));
        ZenletiaSplashActivity b = Robolectric.buildActivity(ZenletiaSplashActivity.class).setup().get();
        assertTrue(b.isFinishing());
        assertGameStarted();
    }
}
