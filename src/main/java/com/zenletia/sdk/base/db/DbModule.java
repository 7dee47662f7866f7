/*
 * Holds a name and a version, and init builds a SQLiteOpenHelper for name plus ".db" whose
 * onCreate and onUpgrade forward to this object's overridable hooks. getExecutor returns null
 * until init has run, and after that a DbExecutor bound to that helper.
 */
package com.zenletia.sdk.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A module's own database "name.db"; subclasses create and upgrade its tables.
 */
public class DbModule {
    private final String name;
    private final int version;
    private DbExecutor executor;

    public DbModule(String name, int version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Opens the database, which runs onCreate or onUpgrade when needed.
     */
    public void init(Context context) {
        // The application context keeps the helper from holding on to a passed-in activity.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context.getApplicationContext(), name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                DbModule.this.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                DbModule.this.onUpgrade(db, oldVersion, newVersion);
            }
        };
        executor = new DbExecutor(helper);
        helper.getWritableDatabase();
    }

    public DbExecutor getExecutor() {
        return executor;
    }

    /**
     * Both hooks do nothing by default. They get the database the helper is already opening, so a
     * subclass should use DbExecutor.writeIn there and not the executor's own write methods.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
