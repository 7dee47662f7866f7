/*
 * Tests of PayOrderCache against real SQLite files: moving rows out of the legacy cache database
 * at start, and the filters its queries apply. fillLegacy and legacyRows work on the legacy file
 * directly through EntityDao and row counts. The cache is reached either through its singleton or
 * through a fresh instance given init and then migrateLegacyDb, in that order.
 */
package com.zenletia.pay;

import static com.zenletia.test.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenletia.apistub.ApiServer;
import com.zenletia.googlepay.PurchaseInfo;
import com.zenletia.internal.sdk.pay.PayState;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.pay.cache.PayOrderCache;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.base.dao.EntityDao;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The pay order cache: migration of the legacy cache and the queries it builds with EntityDao. */
@RunWith(RobolectricTestRunner.class)
public class PayOrderCacheTest {
    /**
     * File name of the legacy database, which the helpers open directly, outside the cache.
     */
    private static final String LEGACY = "__com_zenletia_sdk_cache__.db";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PayOrderCache cache = PayOrderCache.getInstance();

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void fillLegacy(int rows) {
        SQLiteDatabase db = context.openOrCreateDatabase(LEGACY, Context.MODE_PRIVATE, null);
        // Version 4 with an EntityDao-built PayOrder table. Each row is productId legacyN with
        // payState 3, so ids and names can be matched after the move.
        db.setVersion(4);
        EntityDao<PayOrder> dao = new EntityDao<>(PayOrder.class, null);
        dao.createTable(db, true);
        for (int i = 0; i < rows; i++) {
            PayOrder o = new PayOrder();
            o.productId = "legacy" + i;
            o.payState = 3;
            dao.insert(db, o);
        }
        db.close();
    }

    private long legacyRows() {
        SQLiteDatabase db = context.openOrCreateDatabase(LEGACY, Context.MODE_PRIVATE, null);
        try {
            return DatabaseUtils.queryNumEntries(db, "PayOrder");
        } finally {
            db.close();
        }
    }

    @Test
    public void legacyCacheMovesIntoANewPayDatabaseAtStart() {
        // The first start after an update from the legacy cache: no "pay" database yet.
        waitFor(() -> AppState.getInstance().getState() == 2);
        fillLegacy(120);
        // With no pay.db, the restart counts as the first start after the update, the case in
        // which migration happens.
        context.deleteDatabase("pay.db");
        TestSupport.restartApp();
        PayOrderCache cache = PayOrderCache.getInstance();
        assertEquals(0, legacyRows());
        // All 120 moved rows match payState 3 and deliveryState 0; a null pid matches every user.
        long[] moved = cache.findIdsForDelivery(null, 0, new Object[] {3}, new Object[] {0});
        assertEquals(120, moved.length);
        // Ids follow insertion order from 1, so id n holds legacy(n-1). This is checked at both
        // ends and across 50/51.
        for (long id : new long[] {1, 50, 51, 120}) {
            assertEquals("legacy" + (id - 1), cache.getOrder(id).productId);
        }
        // pay.db exists now, so a second migration must leave these 60 legacy rows in place.
        fillLegacy(60);
        PayOrderCache reopened = new PayOrderCache();
        reopened.init(context);
        reopened.migrateLegacyDb(context);
        assertEquals(60, legacyRows());
    }

    private long insert(String pid, int pidType, String productId, int payState, int delivery, String token, String orderId) {
        // Idles 10 ms so that successive rows are not created at the same clock time.
        TestSupport.idleFor(10);
        PayOrder o = new PayOrder();
        o.pid = pid;
        o.pidType = pidType;
        o.productId = productId;
        o.payState = payState;
        o.deliveryState = delivery;
        o.payId = o.payToken = token;
        o.payOrderId = orderId;
        return cache.insertOrder(o);
    }

    @Test
    public void cacheQueriesMatchEqualsNullInAndOrder() {
        waitFor(() -> AppState.getInstance().getState() == 2);
        long a = insert("u1", 1, "coins", 1, 0, "tA", "oA");
        long b = insert("u1", 1, "coins", 3, 2, null, "oB");
        insert("u2", 1, "coins", 0, 0, "tD", "oD");
        long e = insert("u1", 2, "coins", 2, 0, "tE", "oE");
        insert("u2", 1, "other", 2, 1, "tF", "oF");
        // Rows come newest first: e, b, a. The u2 coins row with payState 0 is not returned.
        long[] found = cache.findOrdersByProduct("coins").stream().mapToLong(o -> o.id).toArray();
        assertArrayEquals(new long[] {e, b, a}, found);
        // With a null pid the second argument doesn't filter, so 7 still matches both pid types.
        // Rows with payState 2 or 3 and deliveryState 0 or 2 are b and e; F fails on deliveryState
        // 1. The result is sorted because no order is asserted.
        long[] any = cache.findIdsForDelivery(null, 7, new Object[] {2, 3}, new Object[] {0, 2});
        Arrays.sort(any);
        assertArrayEquals(new long[] {b, e}, any);
        // With a pid given, the pid type filters as well, so e (type 2) drops out.
        assertArrayEquals(new long[] {b}, cache.findIdsForDelivery("u1", 1, new Object[] {2, 3}, new Object[] {0, 2}));
        // Returns the id and the product. A null token matches b's null token, and a wrong pid
        // type gives null.
        assertArrayEquals(new Object[] {b, "coins"}, cache.findOrderRow("u1", 1, null, "oB"));
        assertArrayEquals(new Object[] {a, "coins"}, cache.findOrderRow("u1", 1, "tA", "oA"));
        assertNull(cache.findOrderRow("u1", 2, "tA", "oA"));
        // FINISHED is stored as 3, while the null fields in the info leave the token, payId and
        // payOrderId unchanged.
        cache.updatePayInfo(a, new PurchaseInfo(PayState.FINISHED, null, null, null, "x"));
        PayOrder updated = cache.getOrder(a);
        assertEquals(3, updated.payState);
        assertEquals("tA", updated.payToken);
        assertEquals("tA", updated.payId);
        assertEquals("oA", updated.payOrderId);
    }
}
