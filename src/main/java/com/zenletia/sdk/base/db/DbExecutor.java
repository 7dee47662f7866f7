/*
 * read hands the helper's readable database straight to the task. write and writeForResult share
 * one path that opens the writable database and brackets the task with beginTransaction and
 * endTransaction; write just drops the result. writeIn starts no transaction of its own.
 */
package com.zenletia.sdk.base.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Runs database tasks synchronously on the caller's thread; writes run in a transaction, and
 * nested writes join the outer one.
 */
public class DbExecutor {
    private final SQLiteOpenHelper helper;

    public interface Task<T> {
        T run(SQLiteDatabase db);
    }

    public DbExecutor(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public <T> T read(Task<T> task) {
        return task.run(helper.getReadableDatabase());
    }

    public <T> void write(Task<T> task) {
        writeForResult(task);
    }

    public <T> T writeForResult(Task<T> task) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            T result = task.run(db);
            // Success is marked only after run returns. If the task throws, this is skipped,
            // endTransaction in the finally block rolls the work back, and the exception still
            // reaches the caller.
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs on a database that is already open, as in onCreate and onUpgrade.
     */
    public <T> T writeIn(SQLiteDatabase db, Task<T> task) {
        return task.run(db);
    }
}
