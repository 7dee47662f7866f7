/*
 * Robolectric tests of the Unity host activity: the player view and input forwarding, the SdkApi
 * registered with SdkManager from creation until destroy, interstitial pacing per placement,
 * rewarded video callbacks to Unity, and the policy dialog. The tests reach private state by
 * reflection: sdkApi on the activity, its ad maps, each slot's ad object and
 * interstitialLastShown. Tests rewrite interstitialLastShown to move a placement's last show back
 * in time. Each test waits for app state 2 before building the activity, and tearDown resets the
 * app.
 */
package com.zenletia.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.StandInAd;
import com.unity3d.player.UnityPlayer;
import com.zenletia.apistub.ApiServer;
import com.zenletia.common.sdk.SdkManager;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.sdk.pay.PayApi;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** The Unity host activity: player, SDK binding, interstitials, rewarded videos and the policy dialog. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private UnityPlayerActivity game;

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void setUp() {
        TestSupport.waitFor(() -> AppState.getInstance().getState() == 2);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private ActivityController<UnityPlayerActivity> build() {
        // setup runs create, start and resume. The 100 ms of idle time lets posted start-up work
        // run before the asserts.
        ActivityController<UnityPlayerActivity> c = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = c.get();
        TestSupport.idleFor(100);
        return c;
    }

    private static Object field(Object o, String name) {
        try {
            // Walks from the runtime class up to Object, so fields declared in a superclass are
            // found. NoSuchFieldException is rethrown only at Object, then wrapped as
            // IllegalStateException.
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    if (c == Object.class) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object sdkApi() {
        return field(game, "sdkApi");
    }

    private StandInAd<?> ad(String map, String unit) {
        // Looks up the slot for one ad unit in the named map, then reads interstitialAd or
        // rewardAd depending on whether the map name starts with inter.
        Object slot = ((Map<?, ?>) field(sdkApi(), map)).get(unit);
        return (StandInAd<?>) field(slot, map.startsWith("inter") ? "interstitialAd" : "rewardAd");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Long> lastShown() {
        return (Map<String, Long>) field(sdkApi(), "interstitialLastShown");
    }

    private static long unityMessages(String call) {
        // Counts exact log lines, so a test can tell a message sent once from one sent twice.
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals("UnitySendMessage " + call)).count();
    }

    private static boolean dispatched(Window.Callback cb, MotionEvent e, boolean generic) {
        boolean r = generic ? cb.dispatchGenericMotionEvent(e) : cb.dispatchTouchEvent(e);
        // Recycles the obtained event right after dispatch and returns whether the callback
        // consumed it.
        e.recycle();
        return r;
    }

    @Test
    public void gameActivityHostsPlayerForwardsInputAndBindsSdkUntilDestroy() {
        ActivityController<UnityPlayerActivity> c = build();
        View content = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer);
        assertSame(content, field(game, "mUnityPlayer"));
        Window.Callback cb = game.getWindow().getCallback();
        // Key downs, key ups, a multi-character event, a touch and a generic hover must all be
        // reported as consumed.
        assertTrue(cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(cb.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        assertTrue(dispatched(cb, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0), false));
        assertTrue(dispatched(cb, MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0), true));

        Map<?, ?> handlers = (Map<?, ?>) field(SdkManager.getInstance(), "activityHandlers");
        // The activity maps to its own SdkApi. A pay success for store product coins100_test
        // reaches Unity once, under the key coins100.
        assertSame(sdkApi(), handlers.get(game));
        PayApi.getInstance().onSuccess("coins100_test");
        assertEquals(1, unityMessages("ASSDK.changePurchaseState(coins100,3)"));
        c.pause().resume();
        assertSame(sdkApi(), handlers.get(game));
        Object api = sdkApi();
        // After destroy, the mapping and the pay listener are gone, so a second success adds no
        // message and the count stays 1.
        c.pause().stop().destroy();
        assertFalse(handlers.containsKey(game));
        assertNull(field(api, "payListener"));
        PayApi.getInstance().onSuccess("coins100_test");
        assertEquals(1, unityMessages("ASSDK.changePurchaseState(coins100,3)"));

        // The static calls still act after destroy: the banner call logs, unloading moves the task
        // back, and quitting kills the process.
        UnityPlayerActivity.showBanner("tp_banner");
        assertTrue(ShadowLog.getLogsForTag("GameAct").stream().anyMatch(l -> l.msg.equals("showBanner: tp_banner")));
        game.onUnityPlayerUnloaded();
        assertTrue(shadowOf((Activity) game).isTaskMovedToBack());
        game.onUnityPlayerQuitted();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void interstitialKeepsIntervalsDefaultUnitOneShowAndNoAds() {
        build();
        StandInAd<?> level = ad("interstitialAds", "tp_inter_level");
        StandInAd<?> def = ad("interstitialAds", "tp_inter_default");
        assertTrue(level.isReady() && def.isReady());
        UnityPlayerActivity.showInsert("level_end");
        assertFalse(level.isReady());
        TestSupport.idleFor(100);
        assertTrue(level.isReady());
        assertTrue(lastShown().containsKey("level_end"));
        // level_end is skipped right away and again 59 s after its last show; at 61 s it is shown
        // again.
        UnityPlayerActivity.showInsert("level_end");
        assertTrue(level.isReady());
        lastShown().put("level_end", System.currentTimeMillis() - 59000);
        UnityPlayerActivity.showInsert("level_end");
        assertTrue(level.isReady());
        lastShown().put("level_end", System.currentTimeMillis() - 61000);
        UnityPlayerActivity.showInsert("level_end");
        assertFalse(level.isReady());
        TestSupport.idleFor(100);

        // menu and shop both use the default unit. shop arrives while that unit is still showing,
        // so it is neither shown nor recorded, and the level unit stays untouched.
        UnityPlayerActivity.showInsert("menu");
        UnityPlayerActivity.showInsert("shop");
        assertFalse(def.isReady());
        assertTrue(level.isReady());
        TestSupport.idleFor(100);
        assertTrue(lastShown().containsKey("menu"));
        assertFalse(lastShown().containsKey("shop"));
        // menu is still skipped 29 s after its last show and is shown again at 61 s.
        lastShown().put("menu", System.currentTimeMillis() - 29000);
        UnityPlayerActivity.showInsert("menu");
        assertTrue(def.isReady());
        lastShown().put("menu", System.currentTimeMillis() - 61000);
        UnityPlayerActivity.showInsert("menu");
        assertFalse(def.isReady());
        TestSupport.idleFor(100);

        // Logs in a user who has the no-ads flag. After that, shop is neither shown nor recorded,
        // even though the default unit is ready.
        UserInfo user = new UserInfo();
        user.setPlat(2);
        user.setNoAds(true);
        ((LoginHelper) LoginManager2.getInstance()).notifySuccess(user);
        UnityPlayerActivity.showInsert("shop");
        assertTrue(def.isReady());
        TestSupport.idleFor(100);
        assertFalse(lastShown().containsKey("shop"));
    }

    @Test
    public void testGroupMetaDataReplacesPlacementInUnitLookup() {
        // Sets the test_group metadata to level_end before the activity is built. menu then uses
        // the level unit instead of the default one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("com.zenletia.sdk.ads.test_group", "level_end");
        build();
        UnityPlayerActivity.showInsert("menu");
        assertFalse(ad("interstitialAds", "tp_inter_level").isReady());
        assertTrue(ad("interstitialAds", "tp_inter_default").isReady());
    }

    @Test
    public void rewardedVideoMessagesUnityOnceAndOnlyAfterReward() throws Exception {
        build();
        // Two calls with an empty placement give one OnReward message, not two.
        UnityPlayerActivity.showVideo("Hero", "OnReward", "");
        UnityPlayerActivity.showVideo("Hero", "OnReward", "");
        TestSupport.idleFor(100);
        assertEquals(1, unityMessages("Hero.OnReward()"));

        StandInAd<?> reward = ad("rewardVideoAds", "tp_reward_default");
        assertTrue(reward.isReady());
        // With a placement, the default reward unit is shown. Closing it by reflection with no
        // reward granted must not send the OnSkip message.
        UnityPlayerActivity.showVideo("Hero", "OnSkip", "level_end");
        Object slot = ((Map<?, ?>) field(sdkApi(), "rewardVideoAds")).get("tp_reward_default");
        Method closed = slot.getClass().getDeclaredMethod("onAdClosed", TPAdInfo.class);
        closed.setAccessible(true);
        closed.invoke(slot, (Object) null);
        TestSupport.idleFor(100);
        assertEquals(0, unityMessages("Hero.OnSkip()"));
    }

    @Test
    public void policyDialogShowsBothPagesUntilAgreed() {
        build();
        // The first game activity shows the dialog, whose content holds two WebViews and an Agree
        // button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        int webViews = 0;
        Button agree = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            webViews += v instanceof WebView ? 1 : 0;
            agree = v instanceof Button ? (Button) v : agree;
        }
        assertEquals(2, webViews);
        assertEquals("Agree", agree.getText().toString());
        // Agreeing dismisses the dialog, and a second activity built later shows no new one: one
        // dialog shown in all.
        agree.performClick();
        assertFalse(dialog.isShowing());
        build();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
