/*
 * Verifies that SDK init still finishes when no ApiServer is running. In that case the config
 * stays empty, init callbacks report false, payment still starts, and the login dialog hides its
 * bottom area. It also pins down AppState's callback contract. Callbacks and runOnInit tasks
 * registered while the state is 1 are held and run in registration order once init ends. Ones
 * registered after init run at once, during the call itself.
 */
package com.zenletia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.base.InitCallback;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.R;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The SDK starts without the game server (ApiServer is never started here). */
@RunWith(RobolectricTestRunner.class)
public class InitWithoutServerTest {
    /**
     * Records callback and task runs in call order, so a single toString comparison checks both
     * membership and sequence.
     */
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void initCompletesWithEmptyConfig() {
        TestSupport.waitFor(() -> AppState.getInstance().getState() == 2);
        // Without a server the config has no raw text, yet get("ad_login") still returns an empty
        // list rather than failing, so size() is 0.
        assertNull(FeatureRegistry.getInstance().getConfig().asString());
        assertEquals(0, FeatureRegistry.getInstance().getConfig().get("ad_login").size());
        assertTrue(ShadowLog.getLogsForTag("SdkApi").stream().anyMatch(l -> l.msg.equals("ZenletiaSdk.onInitSuccess: false")));
        assertTrue(PayManager.isStarted());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager2.getInstance().login(activity);
        // An empty ad_login list hides the bottom area of the login dialog, the same result
        // PlatformLoginTest gets for a list holding only 1.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.zenletia_bottom).getVisibility());
    }

    @Test
    public void callbacksWaitForInitOrRunAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // State 1 means init has not finished yet, so the two registrations below must be held
        // back rather than run.
        assertEquals(1, AppState.getInstance().getState());
        AppState.getInstance().addInitCallback(callback("early"));
        AppState.getInstance().runOnInit(activity, () -> seen.add("task"));
        // Nothing has run yet, which shows both registrations were queued.
        assertTrue(seen.isEmpty());
        // Both queued entries run once init ends; early:false shows success is false when no
        // server answered.
        TestSupport.waitFor(() -> seen.size() == 2);
        assertEquals("[early:false, task]", seen.toString());
        AppState.getInstance().addInitCallback(callback("late"));
        AppState.getInstance().runOnInit(activity, () -> seen.add("task2"));
        // Registered after init, both ran synchronously inside their calls, which is why no wait
        // is needed before this check.
        assertEquals("[early:false, task, late:false, task2]", seen.toString());
    }

    private InitCallback callback(String name) {
        return new InitCallback() {
            @Override
            public void onInitSuccess(boolean success) {
                seen.add(name + ":" + success);
            }

            @Override
            public void onInitError(Throwable throwable, String msg) {
                seen.add(name + ":error " + msg);
            }
        };
    }
}
