/*
 * Keeps a local SQLite record of payment orders and lets callers create orders, look them up and
 * move their payment, delivery and service states forward. A lazily created singleton reaches the
 * table through the EntityDao in orders. Every query and update is wrapped in a DbExecutor task.
 * Queries and updates describe their columns as flat arrays of alternating column marker and
 * value. onCreate and onUpgrade build or extend the schema and set initialized, which gates
 * migrateLegacyDb, the step that copies rows out of an older standalone cache database.
 */
package com.zenletia.pay.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletia.internal.sdk.pay.PassivePay;
import com.zenletia.internal.sdk.pay.PayState;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.sdk.base.dao.EntityDao;
import com.zenletia.sdk.base.db.DbExecutor;
import com.zenletia.sdk.base.db.DbModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PayOrderCache extends DbModule {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    public static volatile PayOrderCache instance;
    /**
     * Set only in onCreate, so it is true only when this instance itself created the pay database;
     * migrateLegacyDb does nothing otherwise.
     */
    public boolean initialized;
    // "columns" holds the column markers used to build queries
    public EntityDao<PayOrder> orders = new EntityDao<>(PayOrder.class, null);

    /**
     * The version 2 passed here is the one onUpgrade works toward, with upgradeToV2 as its last
     * step.
     */
    public PayOrderCache() {
        super("pay", 2);
    }

    public static PayOrderCache getInstance() {
        if (instance == null) {
            synchronized (PayOrderCache.class) {
                if (instance == null) {
                    instance = new PayOrderCache();
                }
            }
        }
        return instance;
    }

    /**
     * Runs inside the schema callbacks, so the task is given the database those callbacks
     * received.
     */
    private void createTables(SQLiteDatabase db) {
        getExecutor().writeIn(db, new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.createTable(db, true);
                return null;
            }
        });
    }

    /**
     * Adds payPlatform with default 0 and then writes the same 0 through an update with a null
     * condition, so rows from version 1 carry platform 0.
     */
    private void upgradeToV2(final SQLiteDatabase db) {
        getExecutor().writeIn(db, new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                Integer defaultPlatform = 0;
                orders.addColumn(db, orders.columns.payPlatform, defaultPlatform);
                orders.update(db, new Object[] {
                    orders.columns.payPlatform,
                    defaultPlatform
                }, null);
                return null;
            }
        });
    }

    /**
     * Stamps the caller's order object with one timestamp for both creTime and modTime before
     * inserting, so the two are equal on a new row; returns whatever the DAO insert returns.
     */
    public long insertOrder(final PayOrder order) {
        return getExecutor().writeForResult(new DbExecutor.Task<Long>() {
            @Override
            public Long run(SQLiteDatabase db) {
                order.creTime = order.modTime = System.currentTimeMillis();
                return orders.insert(db, order);
            }
        });
    }

    /**
     * Asks for at most one row matching the id and returns null rather than throwing when none
     * exists.
     */
    public PayOrder getOrder(final long id) {
        return getExecutor().read(new DbExecutor.Task<PayOrder>() {
            @Override
            public PayOrder run(SQLiteDatabase db) {
                List<PayOrder> list = orders.query(db, 1, 0, new Object[] {
                    orders.columns.id,
                    id
                });
                if (list != null && list.size() > 0) {
                    return list.get(0);
                }
                return null;
            }
        });
    }

    /**
     * Returns newest first by creTime; the nested array lists the accepted payState codes, so
     * orders in any state other than PENDING, FINISHED or PAYED are left out.
     */
    public List<PayOrder> findOrdersByProduct(final String productId) {
        return getExecutor().read(new DbExecutor.Task<List<PayOrder>>() {
            @Override
            public List<PayOrder> run(SQLiteDatabase db) {
                return orders.queryOrdered(
                    db,
                    new EntityDao.OrderBy()
                        .desc()
                        .column(orders.columns.creTime),
                    0,
                    0,
                    new Object[] {
                        orders.columns.productId,
                        productId,
                        orders.columns.payState,
                        new Object[] {
                            PayState.PENDING.getCode(),
                            PayState.FINISHED.getCode(),
                            PayState.PAYED.getCode()
                        }
                    }
                );
            }
        });
    }

    public void updatePayState(final long id, final int state) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.updateById(db, id, new Object[] {
                    orders.columns.payState,
                    state
                });
                return null;
            }
        });
    }

    /**
     * Copies the gateway's identifiers, token, platform and state onto the order with this id.
     */
    public void updatePayInfo(final long id, final PassivePay payInfo) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                Object[] data = new Object[] {
                    orders.columns.payId,
                    payInfo.getPayId(),
                    orders.columns.payOrderId,
                    payInfo.getPayOrderId(),
                    orders.columns.payState,
                    payInfo.getPayState()
                        .getCode(),
                    orders.columns.payToken,
                    payInfo.getPayToken(),
                    orders.columns.payPlatform,
                    payInfo.getPayPlatform()
                };
                // only columns with a non-null value are updated
                List<Object> params = new ArrayList<>(data.length);
                // Walks the pairs two at a time. If payToken and payPlatform are null, params ends
                // with 6 entries and only payId, payOrderId and payState are written.
                for (int i = 0; i < data.length; i += 2) {
                    Object value = data[i + 1];
                    if (value != null) {
                        params.add(data[i]);
                        params.add(value);
                    }
                }
                // When every value is null, no update is issued at all.
                if (params.size() > 0) {
                    Object[] arr = new Object[params.size()];
                    params.toArray(arr);
                    orders.update(db, arr, new Object[] {
                        orders.columns.id,
                        id
                    });
                }
                return null;
            }
        });
    }

    /**
     * Changes payState on every row whose payToken and payOrderId both match; the row id plays no
     * part.
     */
    public void updatePayToken(final String token, final String orderId, final int state) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.update(db,
                    new Object[] {
                        orders.columns.payState,
                        state
                    },
                    new Object[] {
                        orders.columns.payToken,
                        token,
                        orders.columns.payOrderId,
                        orderId
                    }
                );
                return null;
            }
        });
    }

    /**
     * Returns only the row ids; payStates and deliveryStates are arrays of accepted values.
     */
    public long[] findIdsForDelivery(final String pidValue, final int pidTypeValue, final Object[] payStates, final Object[] deliveryStates) {
        return getExecutor().read(new DbExecutor.Task<long[]>() {
            @Override
            public long[] run(SQLiteDatabase db) {
                // A null pidValue drops the pid and pidType conditions, so orders of every pid and
                // pidType match and pidTypeValue is ignored.
                if (pidValue == null) {
                    return orders.queryIds(db, new Object[] {
                        orders.columns.payState,
                        payStates,
                        orders.columns.deliveryState,
                        deliveryStates
                    });
                }
                return orders.queryIds(db, new Object[] {
                    orders.columns.pid,
                    pidValue,
                    orders.columns.pidType,
                    pidTypeValue,
                    orders.columns.payState,
                    payStates,
                    orders.columns.deliveryState,
                    deliveryStates
                });
            }
        });
    }

    /**
     * Returns the first matching row as a two-element array of id and productId, in that order, or
     * null when nothing matches all four conditions.
     */
    public Object[] findOrderRow(final String pidValue, final int pidTypeValue, final String token, final String orderId) {
        return getExecutor().read(new DbExecutor.Task<Object[]>() {
            @Override
            public Object[] run(SQLiteDatabase db) {
                List<Object[]> list = orders.queryColumns(db, new Object[]{orders.columns.id, orders.columns.productId}, new Object[]{orders.columns.pid, pidValue, orders.columns.pidType, pidTypeValue, orders.columns.payToken, token, orders.columns.payOrderId, orderId});
                if (list != null && list.size() > 0) {
                    return list.get(0);
                }
                return null;
            }
        });
    }

    public void updateDeliveryState(final long id, final int state) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.updateById(db, id, new Object[] {
                    orders.columns.deliveryState,
                    state
                });
                return null;
            }
        });
    }

    public void updateApiRequestCount(final long id, final int count) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.updateById(db, id, new Object[] {
                    orders.columns.apiRequestCount,
                    count
                });
                return null;
            }
        });
    }

    public void updateServicePayState(final long id, final int state) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.updateById(db, id, new Object[] {
                    orders.columns.servicePayState,
                    state
                });
                return null;
            }
        });
    }

    public void updateServiceOrderId(final long id, final String serviceId) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                orders.updateById(db, id, new Object[] {
                    orders.columns.serviceOrderId,
                    serviceId
                });
                return null;
            }
        });
    }

    // moves orders from the legacy cache database in batches of 50, deleting each batch once copied
    public void migrateLegacyDb(Context context) {
        if (!initialized) {
            return;
        }
        // Checking the file first keeps SQLiteOpenHelper from creating an empty legacy database
        // where none existed.
        File legacyFile = context.getDatabasePath("__com_zenletia_sdk_cache__.db");
        if (legacyFile.exists() && legacyFile.isFile()) {
            try (LegacyCacheHelper helper = new LegacyCacheHelper(context)) {
                helper.open();
                // Returning here still closes the helper.
                if (!helper.legacyPresent) {
                    return;
                }
                // A separate DAO for the same PayOrder entity, used only against the legacy
                // database handle.
                EntityDao<PayOrder> oldOrders = new EntityDao<>(PayOrder.class, null);
                SQLiteDatabase db = helper.getWritableDatabase();
                while (true) {
                    // Always reads from offset 0: the previous batch was deleted, so each pass
                    // sees the next 50 rows until the query comes back empty.
                    List<PayOrder> list = oldOrders.query(db, 50, 0, new Object[0]);
                    if (list == null || list.isEmpty()) {
                        break;
                    }
                    getExecutor().write(new DbExecutor.Task<Void>() {
                        @Override
                        public Void run(SQLiteDatabase db) {
                            saveOrders(list);
                            return null;
                        }
                    });
                    // Gathers the ids of the rows just copied so that exactly those rows are
                    // removed from the legacy table.
                    long[] ids = new long[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        ids[i] = list.get(i).id;
                    }
                    oldOrders.deleteIn(db, oldOrders.columns.id, ids);
                }
            } catch (Exception e) {
                // Exceptions, including SQLiteException from a downgrade, are only printed; Errors
                // are not caught here.
                e.printStackTrace();
            }
        }
    }

    /**
     * save is called with true for each order, and the loop runs inside a single write task on
     * this module's database.
     */
    private void saveOrders(final List<PayOrder> list) {
        getExecutor().write(new DbExecutor.Task<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                for (PayOrder order : list) {
                    orders.save(db, order, true);
                }
                return null;
            }
        });
    }

    /**
     * initialized must be set here, because migrateLegacyDb reads only this flag to decide whether
     * to run.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        initialized = true;
        createTables(db);
    }

    /**
     * Only one branch runs. From version 0 the tables are created; from version 1 only payPlatform
     * is added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        if (oldVersion < 1) {
            createTables(db);
        } else if (oldVersion < 2) {
            upgradeToV2(db);
        }
    }

    /**
     * Opens the legacy database at version 4 only to learn, through the open callbacks, whether it
     * holds usable data.
     */
    public static class LegacyCacheHelper extends SQLiteOpenHelper {
        // false when the legacy database had to be created or is older than version 3
        public boolean legacyPresent = true;

        public LegacyCacheHelper(Context context) {
            super(context, "__com_zenletia_sdk_cache__.db", null, 4);
        }

        /**
         * getWritableDatabase runs onCreate or onUpgrade as needed, so legacyPresent must be read
         * only after this call. A file already at version 4 triggers neither callback and keeps
         * the flag true.
         */
        public void open() {
            getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            legacyPresent = false;
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // An upgrade from version 3 keeps the flag true; one from version 2 or lower sets it
            // false.
            legacyPresent = oldVersion >= 3;
        }
    }
}
