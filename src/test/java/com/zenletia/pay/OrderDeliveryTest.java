/*
 * Robolectric tests of what happens to an order once the store reports it paid. They cover
 * delivery through the server calls PlaceOrderNew, Pay, Props and CheckOrder, a cap on repeated
 * Pay requests, batching of order ids sent to OrderService, and rows rebuilt for store purchases
 * the cache has no record of. Every test counts server calls from a baseline index, so calls()
 * shows only the requests that test caused. Store purchases come from the billing client's
 * scripted next flow. Tests that need a logged-in user and a game activity call loginWithActivity
 * before anything else.
 */
package com.zenletia.pay;

import static com.zenletia.pay.PurchaseTest.unity;
import static com.zenletia.test.TestSupport.idleFor;
import static com.zenletia.test.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zenletia.apistub.ApiServer;
import com.zenletia.internal.sdk.pay.OrderService;
import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.internal.sdk.pay.PurchaseMode;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.login.AccountLoginTest;
import com.zenletia.pay.cache.PayOrderCache;
import com.zenletia.pay.cache.PayOrderManager;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.login.LoginManager2;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.sdk.pay.PayApi;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.AppHost;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Delivery of paid orders through OrderService and the server, its retry limit, and restored purchases. */
@RunWith(RobolectricTestRunner.class)
public class OrderDeliveryTest {
    private UnityPlayerActivity activity;
    /**
     * Size of the server's call log when the test's own part begins. calls() slices from here, so
     * it must be set after the app's start-up requests, as awaitInit and the first test do.
     */
    private int calls0;

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    private void awaitInit() {
        // Waits for the app state to reach 2 before taking the baseline, so start-up calls fall
        // before calls0.
        waitFor(() -> AppState.getInstance().getState() == 2);
        calls0 = ApiServer.calls().size();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Starts the app anew, as on a device: the launcher activity starts before the server answers Init. */
    private static AppHost restart() {
        TestSupport.restartApp();
        return new AppHost().launch();
    }

    private void loginWithActivity() {
        awaitInit();
        PurchaseTest.login();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private List<String> calls() {
        // Reads the log size again on each call, so every check sees all calls made up to that
        // moment. With 4 start-up calls and 3 later ones, the slice holds those 3.
        return ApiServer.calls().subList(calls0, ApiServer.calls().size());
    }

    private static PayOrder order(long id) {
        return PayOrderCache.getInstance().getOrder(id);
    }

    private static List<?> storePurchases() {
        // Builds a fresh billing client each time and reads the in-app purchases still held. An
        // empty list is how these tests see that a purchase was consumed.
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchases("inapp").getPurchasesList();
    }

    @Test
    public void adRemovalIsDeliveredWhileTheGameIsInFrontAndKeptAtTheNextStart() throws Exception {
        PurchaseTest.saveAccount();
        AppHost host = new AppHost().launch();
        // Runs the launcher as on a device until the game is in front and the saved account is
        // logged in. The baseline is taken only after that.
        host.runUntil(() -> host.top() instanceof UnityPlayerActivity && LoginManager2.getInstance().isLoggedIn());
        calls0 = ApiServer.calls().size();
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        UnityPlayerActivity.showPurchase("noads");
        host.runUntil(() -> unity("noads,3") && !PayOrderCache.getInstance().findOrdersByProduct("noads").isEmpty());
        long id = PayOrderCache.getInstance().findOrdersByProduct("noads").get(0).id;
        // deliveryState 1 is what this test expects once Props has run. The asserts below check
        // that the game stayed in front meanwhile.
        host.runUntil(() -> order(id).deliveryState == 1);
        assertTrue(host.top() instanceof UnityPlayerActivity);
        // Exactly these three requests, in this order, and no others between the purchase and
        // delivery.
        assertEquals(Arrays.asList("PlaceOrderNew", "Pay", "Props"), calls());
        assertEquals(3, order(id).servicePayState);
        assertTrue(storePurchases().isEmpty());
        assertTrue(ApiServer.noAds(LoginManager2.getInstance().getUserInfo().getPid()));

        // The next start: the saved account logs in silently before the game's SdkApi exists.
        AppHost next = restart();
        // Idles the main looper for at most 400 rounds with a 5 ms sleep each, about 2 s, until
        // silent login finishes. The loop itself never fails; if login is slower, the later checks
        // do.
        for (int i = 0; i < 400 && !LoginManager2.getInstance().isLoggedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        next.runUntil(() -> next.top() instanceof UnityPlayerActivity);
        UnityPlayerActivity.showInsert("level_end");
        next.runFor(1000);
        // No interstitial was recorded, so the ad-free state lasted across the restart.
        assertTrue(PurchaseTest.lastShown(next.top()).isEmpty());
    }

    @Test
    public void anOrderTheServerRejectsStopsAfterTheRequestLimit() {
        awaitInit();
        PayOrder o = new PayOrder();
        o.productId = "coins100";
        o.serviceOrderId = "SO-never-issued";
        // The row is inserted with payState 3, deliveryState 2 and a server order id before
        // OrderService is created, so the service takes it up from the cache.
        o.payState = 3;
        o.deliveryState = 2;
        long id = PayOrderCache.getInstance().insertOrder(o);
        // service.tasks holds the task for each order id; the test later reads the task's finished
        // flag.
        OrderService service = Robolectric.buildService(OrderService.class).create().get();
        // Three rounds of five counted requests each. In round c the Pay count must first reach
        // c/5*6-3 (3, 9, 15), then the row's apiRequestCount must equal c, and then the Pay count
        // must be exactly c/5*6 (6, 12, 18). Sixty seconds of idle time then lets the next round
        // begin.
        for (int count = 5; count <= 15; count += 5) {
            final int c = count;
            waitFor(() -> Collections.frequency(calls(), "Pay") >= c / 5 * 6 - 3);
            waitFor(() -> order(id).apiRequestCount == c);
            assertEquals(count / 5 * 6, Collections.frequency(calls(), "Pay"));
            idleFor(60000);
        }
        // After the third round the task is finished. Three more idle minutes must add no calls:
        // 18 in all, every one of them Pay, and the counter stays at 15.
        waitFor(() -> service.tasks.get(id).finished);
        idleFor(180000);
        assertEquals(18, calls().size());
        assertEquals(15, order(id).apiRequestCount);
    }

    private Purchase storeBuy(String sku) {
        // The new purchase is read at the old size n, which relies on the list keeping earlier
        // purchases first.
        int n = storePurchases().size();
        // Scripts a paid flow, then calls the channel's startPay directly with IN_BUY. This skips
        // Unity and order placement, so the store holds a purchase with no order row.
        BillingClient.setNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        ((PayManager) PayApi.getInstance()).channel.startPay(activity, 0, PurchaseMode.IN_BUY, sku, null);
        waitFor(() -> storePurchases().size() == n + 1);
        return (Purchase) storePurchases().get(n);
    }

    /**
     * Stores a coins500 row for the current user, tied to the store purchase by its token (used as
     * both payId and payToken) and its order id. The caller picks payState.
     */
    private long knownOrder(Purchase p, int payState) {
        UserInfo user = LoginManager2.getInstance().getUserInfo();
        PayOrder o = new PayOrder();
        o.pid = user.getPid();
        o.pidType = user.getPlat();
        o.productId = "coins500";
        o.serviceProductId = "game_coins_500";
        o.payId = o.payToken = p.getPurchaseToken();
        o.payOrderId = p.getOrderId();
        o.payState = payState;
        return PayOrderCache.getInstance().insertOrder(o);
    }

    @Test
    public void unfinishedStorePurchasesAreTrackedOrCheckedWithTheServer() {
        loginWithActivity();
        // One purchase is known to the cache with payState 1, and one has no row. The silent login
        // below must handle both.
        long known = knownOrder(storeBuy("game_coins_500"), 1);
        storeBuy("game_coins_100");
        LoginManager2.getInstance().silentLogin();
        // Both reach Unity as state 3 and the store ends empty; the purchase without a row needed
        // a CheckOrder request.
        waitFor(() -> unity("coins500,3") && unity("coins100,3") && storePurchases().isEmpty());
        assertTrue(calls().contains("CheckOrder"));
        assertEquals(2, order(known).deliveryState);
        // The known purchase must not get a second row.
        assertEquals(1, PayOrderCache.getInstance().findOrdersByProduct("coins500").size());
        List<PayOrder> restoredList = PayOrderCache.getInstance().findOrdersByProduct("coins100");
        assertEquals(1, restoredList.size());
        PayOrder restored = restoredList.get(0);
        assertEquals(LoginManager2.getInstance().getUserInfo().getPid(), restored.pid);
        // The rebuilt row takes the current user's pid and a server order id.
        assertNotNull(restored.serviceOrderId);
        assertEquals(2, restored.deliveryState);
        idleFor(11000);
        // After 11 s of idle time, a second known purchase is stored with payState 2. With no new
        // login, two idle minutes must see it delivered and consumed.
        long paid = knownOrder(storeBuy("game_coins_500"), 2);
        idleFor(120000);
        waitFor(() -> order(paid).deliveryState == 2 && storePurchases().isEmpty());
    }

    @Test
    public void ordersQueuedInTheBackgroundAreSentOnceWhenTheGameComesToFront() {
        awaitInit();
        // an order that tracking hands on while no activity is started
        PayManager.dispatchPayOrder(7L);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idleFor(1000);
        game.pause().stop();
        game.restart().resume();
        idleFor(1000);
        List<Object> batches = new ArrayList<>();
        // Drains every started-service intent and keeps the payOrderIds extras. Pausing, stopping,
        // restarting and resuming the game must not send the queued order a second time.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.hasExtra("payOrderIds")) {
                batches.add(i.getSerializableExtra("payOrderIds"));
            }
        }
        // Exactly one batch, holding only order 7.
        assertEquals(Collections.singletonList(Collections.singletonList(7L)), batches);
    }

    @Test
    public void aPaidOrderTrackedTwiceAtOnceIsConsumedOnceAndStaysFinished() {
        loginWithActivity();
        long paid = knownOrder(storeBuy("game_coins_500"), 2);
        // the pay callback and a restore both track it before the store answers
        PayOrderManager.getInstance().trackOrder(paid, null);
        PayOrderManager.getInstance().trackOrder(paid, null);
        waitFor(() -> order(paid).deliveryState == 2 && storePurchases().isEmpty());
        idleFor(100);
        // The purchase is consumed, payState ends at 3, and no coins500,4 message goes to Unity.
        assertEquals(3, order(paid).payState);
        assertFalse(unity("coins500,4"));
    }

    @Test
    public void aStorePurchaseTheServerAlreadyDeliveredIsRestoredAndConsumed() throws Exception {
        loginWithActivity();
        Purchase p = storeBuy("game_coins_100");
        // The server delivered it before the app lost its order row.
        String pid = LoginManager2.getInstance().getUserInfo().getPid();
        // Posts to the server as the app would, to get a server order id for this store order,
        // then runs Props on it. The server now holds a delivered order that the cache has no row
        // for.
        String so = AccountLoginTest.post("func=CheckOrder&plat_type=1&pay_plat=0&product_id=game_coins_100&pid=" + pid
                + "&orderId=" + p.getOrderId()).getString("order_id");
        AccountLoginTest.post("func=Props&order_id=" + so);
        LoginManager2.getInstance().silentLogin();
        waitFor(() -> storePurchases().isEmpty());
        List<PayOrder> restored = PayOrderCache.getInstance().findOrdersByProduct("coins100");
        assertEquals(1, restored.size());
        // The rebuilt row carries the server's existing order id and deliveryState 1, the state
        // the first test reaches after Props.
        assertEquals(so, restored.get(0).serviceOrderId);
        assertEquals(1, restored.get(0).deliveryState);
    }
}
