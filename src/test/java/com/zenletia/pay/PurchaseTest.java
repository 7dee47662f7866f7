/*
 * Robolectric tests of purchases started from the game's static UnityPlayerActivity calls. The
 * billing client runs a scripted flow, an order row lands in PayOrderCache, and the result reaches
 * Unity as a logged changePurchaseState message carrying the Unity product key and a state number.
 * saveAccount, login, unity and lastShown are also used by the order delivery tests. Each test
 * waits for app state 2, logs in if asked, and only then builds the game activity.
 */
package com.zenletia.pay;

import static com.zenletia.test.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenletia.apistub.ApiServer;
import com.zenletia.common.sdk.SdkApi;
import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.internal.sdk.pay.OrderService;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.login.provider.LoginDialog;
import com.zenletia.pay.cache.PayOrderCache;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Purchases started from Unity: order row, delivery, Unity's purchase state, ad removal. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private UnityPlayerActivity activity;

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** An account that silent login logs in. */
    static void saveAccount() {
        // The server holds the account, and the registry holds the saved name and password that
        // silent login reads.
        ApiServer.seedAccount("payer", "pw1");
        FeatureRegistry.getInstance().putString("login.lastUsername", "payer");
        FeatureRegistry.getInstance().putString("login.lastPassword", "pw1");
    }

    static void login() {
        saveAccount();
        // Blocks until silent login completes, so callers can read user info right after.
        LoginManager2.getInstance().silentLogin();
        waitFor(() -> LoginManager2.getInstance().isLoggedIn());
    }

    private void start(boolean loggedIn) {
        waitFor(() -> AppState.getInstance().getState() == 2);
        if (loggedIn) {
            login();
        }
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    static boolean unity(String arg) {
        // Matches the whole logged line, so "coins100,3" never matches a longer argument that
        // starts with it.
        return ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.equals("UnitySendMessage ASSDK.changePurchaseState(" + arg + ")"));
    }

    /**
     * The argument is passed on as a product id. The Unity key coins100 is stored as
     * coins100_test, while coins500 keeps its name.
     */
    private static List<PayOrder> orders(String payId) {
        return PayOrderCache.getInstance().findOrdersByProduct(payId);
    }

    @Test
    public void paidPurchaseFromUnityIsOrderedDeliveredAndReportedByKey() {
        start(true);
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        UnityPlayerActivity.showPurchase("coins100");
        waitFor(() -> unity("coins100,3"));
        // The row is read under its store product id, while Unity heard the key coins100.
        waitFor(() -> orders("coins100_test").size() == 1 && orders("coins100_test").get(0).payState == 3);
        PayOrder o = orders("coins100_test").get(0);
        assertEquals("game_coins_100_test", o.serviceProductId);
        assertEquals(LoginManager2.getInstance().getUserInfo().getPid(), o.pid);
        // Delivered to state 2 with the store token and order id, and OrderService was started
        // with this row's id in payOrderId.
        assertEquals(2, o.deliveryState);
        assertTrue(o.payToken != null && o.payOrderId != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OrderService.class.getName(), service.getComponent().getClassName());
        assertEquals(o.id, service.getLongExtra("payOrderId", -1));
    }

    @Test
    public void cancelledFailedAndUnknownPurchasesReachUnity() {
        start(true);
        UnityPlayerActivity.showPurchase("coins100");
        // Without a scripted flow, the purchase reaches Unity as state 2.
        waitFor(() -> unity("coins100,2"));
        // Response code 6 gives state 4 and a toast naming the code.
        BillingClient.setNextFlow(6, 0);
        UnityPlayerActivity.showPurchase("coins100");
        waitFor(() -> unity("coins100,4"));
        assertEquals("Billing error 6", ShadowToast.getTextOfLatestToast());
        // A key with no known product gives state 4 and its own toast.
        UnityPlayerActivity.showPurchase("gems");
        waitFor(() -> unity("gems,4"));
        assertEquals("Can't found productId:gems", ShadowToast.getTextOfLatestToast());
        // None of the three attempts leaves an order row or a state 3 message.
        assertFalse(unity("coins100,3"));
        assertTrue(orders("coins100_test").isEmpty());
    }

    @Test
    public void loggedOutPurchaseWaitsForTheLogin() {
        start(false);
        UnityPlayerActivity.showPurchase("coins500");
        // When logged out, a purchase opens the login dialog. Cancelling that login drops
        // coins500, which is later checked to be neither ordered nor named to Unity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        ((LoginHelper) LoginManager2.getInstance()).onLoginCanceled();
        ShadowDialog.reset();
        UnityPlayerActivity.showPurchase("coins100");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        // The flow is scripted before login, because the waiting coins100 purchase runs when login
        // completes.
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        login();
        waitFor(() -> unity("coins100,3"));
        assertTrue(orders("coins500").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.contains("coins500")));
    }

    @Test
    public void purchaseStateFollowsLoginAndNewestOrder() {
        start(false);
        // The state is 0 when logged out, 1 when logged in with no order for the key, and 2 once
        // its newest order is pending.
        assertEquals(0, UnityPlayerActivity.getRepeatPurchasedState("coins500"));
        login();
        assertEquals(1, UnityPlayerActivity.getRepeatPurchasedState("coins500"));
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        UnityPlayerActivity.showPurchase("coins500");
        waitFor(() -> orders("coins500").size() == 1);
        assertEquals(2, UnityPlayerActivity.getRepeatPurchasedState("coins500"));
        assertEquals(1, UnityPlayerActivity.getRepeatPurchasedState("coins100"));
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        UnityPlayerActivity.showPurchase("coins100");
        waitFor(() -> orders("coins100_test").size() == 1);
        assertEquals(2, UnityPlayerActivity.getRepeatPurchasedState("coins100"));
        // Reinserts the same object twice, 1 s apart, so each new row is the newest one: payState
        // 3 gives 1, then payState 2 gives 2.
        PayOrder o = new PayOrder();
        o.productId = "coins500";
        for (int state : new int[] {3, 2}) {
            TestSupport.idleFor(1000);
            o.payState = state;
            PayOrderCache.getInstance().insertOrder(o);
            assertEquals(state == 3 ? 1 : 2, UnityPlayerActivity.getRepeatPurchasedState("coins500"));
        }
    }

    @Test
    public void buyingAdRemovalTurnsOffInterstitials() throws Exception {
        start(true);
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        UnityPlayerActivity.showPurchase("noads");
        waitFor(() -> unity("noads,3"));
        // Both the user info and the activity's SdkApi report no ads.
        assertTrue(LoginManager2.getInstance().getUserInfo().isNoAds());
        assertTrue(((SdkApi) field(activity, "sdkApi")).isNoAds());
        UnityPlayerActivity.showInsert("level_end");
        TestSupport.idleFor(1000);
        // An empty interstitialLastShown map means no interstitial was shown.
        assertTrue(lastShown(activity).isEmpty());
    }

    static Map<?, ?> lastShown(Object activity) throws Exception {
        return (Map<?, ?>) field(field(activity, "sdkApi"), "interstitialLastShown");
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so the field must be declared
        // there and not in a superclass.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
