package com.zenletia.sdk.base.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps the public non-static fields of T (long, int, String) to the columns of one table; the
 * field "id" is the integer primary key. Conditions are {column marker, value} pairs joined by
 * AND: a null value means IS NULL, an Object[] value means IN; a null or empty condition matches
 * every row. Every value is bound as a parameter.
 */
public class EntityDao<T> {
    /**
     * An entity whose fields hold unique marker values, so dao.columns.payState names a column.
     */
    public T columns;

    private final Class<T> type;
    private final String table;
    private final List<Field> fields = new ArrayList<>();
    private Field idField;

    public EntityDao(Class<T> type, String table) {
        this.type = type;
        this.table = table != null ? table : type.getSimpleName();
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                fields.add(f);
            }
        }
        columns = newEntity();
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            if (f.getType() == long.class) {
                set(f, columns, Long.MIN_VALUE + i);
            } else if (f.getType() == int.class) {
                set(f, columns, Integer.MIN_VALUE + i);
            } else if (f.getType() == String.class) {
                set(f, columns, "\u0000column:" + f.getName());
            }
            if ("id".equals(f.getName())) {
                idField = f;
            }
        }
    }

    public void createTable(SQLiteDatabase db, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ")
                .append(ifNotExists ? "IF NOT EXISTS " : "").append(table).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            sql.append(i > 0 ? ", " : "").append(f.getName()).append(' ')
                    .append(f == idField ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f));
        }
        db.execSQL(sql.append(')').toString());
    }

    /**
     * ALTER TABLE takes no parameters, so the numeric default is written into the statement.
     */
    public void addColumn(SQLiteDatabase db, Object marker, Number defaultValue) {
        Field f = column(marker);
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + sqlType(f)
                + (defaultValue != null ? " DEFAULT " + defaultValue : ""));
    }

    /**
     * Inserts the entity under a new id, which is set on it and returned.
     */
    public long insert(SQLiteDatabase db, T entity) {
        long id = db.insertOrThrow(table, null, values(entity, false));
        set(idField, entity, id);
        return id;
    }

    /**
     * Inserts the entity keeping its id; replace overwrites a row with the same id.
     */
    public void save(SQLiteDatabase db, T entity, boolean replace) {
        if (replace) {
            db.insertWithOnConflict(table, null, values(entity, true), SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.insertOrThrow(table, null, values(entity, true));
        }
    }

    /**
     * values holds {column marker, value} pairs.
     */
    public int update(SQLiteDatabase db, Object[] values, Object[] where) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            put(cv, column(values[i]).getName(), values[i + 1]);
        }
        List<String> args = new ArrayList<>();
        String selection = where(where, args);
        return db.update(table, cv, selection, args.toArray(new String[0]));
    }

    public int updateById(SQLiteDatabase db, long id, Object[] values) {
        return update(db, values, new Object[] {get(idField, columns), id});
    }

    /**
     * limit 0 returns every row from offset on.
     */
    public List<T> query(SQLiteDatabase db, int limit, int offset, Object[] where) {
        return queryOrdered(db, null, limit, offset, where);
    }

    public List<T> queryOrdered(SQLiteDatabase db, OrderBy orderBy, int limit, int offset, Object[] where) {
        List<T> list = new ArrayList<>();
        Cursor c = select(db, fields, orderBy, limit, offset, where);
        try {
            while (c.moveToNext()) {
                T entity = newEntity();
                for (int i = 0; i < fields.size(); i++) {
                    Object value = read(c, i, fields.get(i));
                    if (value != null) {
                        set(fields.get(i), entity, value);
                    }
                }
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public long[] queryIds(SQLiteDatabase db, Object[] where) {
        Cursor c = select(db, Collections.singletonList(idField), null, 0, 0, where);
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * Rows of the given columns: Long for long fields, Integer for int fields, else String.
     */
    public List<Object[]> queryColumns(SQLiteDatabase db, Object[] markers, Object[] where) {
        List<Field> cols = new ArrayList<>();
        for (Object marker : markers) {
            cols.add(column(marker));
        }
        List<Object[]> rows = new ArrayList<>();
        Cursor c = select(db, cols, null, 0, 0, where);
        try {
            while (c.moveToNext()) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = read(c, i, cols.get(i));
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    public int deleteIn(SQLiteDatabase db, Object marker, long[] ids) {
        Object[] values = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ids[i];
        }
        List<String> args = new ArrayList<>();
        String selection = where(new Object[] {marker, values}, args);
        return db.delete(table, selection, args.toArray(new String[0]));
    }

    private Cursor select(SQLiteDatabase db, List<Field> cols, OrderBy orderBy, int limit, int offset, Object[] where) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(cols.get(i).getName());
        }
        sql.append(" FROM ").append(table);
        List<String> args = new ArrayList<>();
        String selection = where(where, args);
        if (selection != null) {
            sql.append(" WHERE ").append(selection);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(column(orderBy.column).getName()).append(orderBy.desc ? " DESC" : " ASC");
        }
        if (limit > 0 || offset > 0) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(String.valueOf(limit > 0 ? limit : -1));
            args.add(String.valueOf(offset));
        }
        return db.rawQuery(sql.toString(), args.toArray(new String[0]));
    }

    private String where(Object[] where, List<String> args) {
        if (where == null || where.length == 0) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < where.length; i += 2) {
            Object value = where[i + 1];
            sql.append(i > 0 ? " AND " : "").append(column(where[i]).getName());
            if (value == null) {
                sql.append(" IS NULL");
            } else if (value instanceof Object[]) {
                Object[] values = (Object[]) value;
                sql.append(" IN (");
                for (int j = 0; j < values.length; j++) {
                    sql.append(j > 0 ? ", ?" : "?");
                    args.add(String.valueOf(values[j]));
                }
                sql.append(')');
            } else {
                sql.append(" = ?");
                args.add(String.valueOf(value));
            }
        }
        return sql.toString();
    }

    /**
     * The field whose marker in columns equals the given one (same type and value).
     */
    private Field column(Object marker) {
        for (Field f : fields) {
            if (marker != null && marker.equals(get(f, columns))) {
                return f;
            }
        }
        throw new IllegalArgumentException("Not a column of " + table + ": " + marker);
    }

    private ContentValues values(T entity, boolean withId) {
        ContentValues cv = new ContentValues();
        for (Field f : fields) {
            if (withId || f != idField) {
                put(cv, f.getName(), get(f, entity));
            }
        }
        return cv;
    }

    private static void put(ContentValues cv, String name, Object value) {
        if (value == null) {
            cv.putNull(name);
        } else if (value instanceof Long) {
            cv.put(name, (Long) value);
        } else if (value instanceof Integer) {
            cv.put(name, (Integer) value);
        } else {
            cv.put(name, value.toString());
        }
    }

    private static Object read(Cursor c, int index, Field f) {
        if (c.isNull(index)) {
            return null;
        }
        if (f.getType() == long.class) {
            return c.getLong(index);
        }
        if (f.getType() == int.class) {
            return c.getInt(index);
        }
        return c.getString(index);
    }

    private static String sqlType(Field f) {
        return f.getType() == long.class || f.getType() == int.class ? "INTEGER" : "TEXT";
    }

    private T newEntity() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The order of query results: one column, ascending unless desc() was called.
     */
    public static class OrderBy {
        private boolean desc;
        private Object column;

        public OrderBy desc() {
            desc = true;
            return this;
        }

        public OrderBy column(Object marker) {
            column = marker;
            return this;
        }
    }
}
