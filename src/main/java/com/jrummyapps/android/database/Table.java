package com.jrummyapps.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class Table<T extends TableRow> {

    /**
     * Notifies listeners that the content has changed.
     */
    public static void notifyContentChanged(String tableName) {
        EventBus.getDefault().post(new DatabaseChangeEvent(tableName));
    }

    /**
     * Gets the name of the table.
     */
    public abstract String getName();

    /**
     * Gets the SQLiteDatabase instance for reading.
     */
    public abstract SQLiteDatabase getReadableDatabase();

    /**
     * Gets the SQLiteDatabase instance for writing.
     */
    public abstract SQLiteDatabase getWritableDatabase();

    /**
     * Creates a new object from the cursor.
     */
    public abstract T onCreateObject(Cursor c);

    /**
     * Gets the values for this table row.
     */
    public abstract ContentValues getValues(T object);

    /**
     * On Create call back.
     */
    protected abstract void onCreate(SQLiteDatabase db);

    /**
     * On Upgrade call back.
     */
    protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Gets the select statement for this table.
     */
    public String getSelectStatement() {
        return "SELECT * FROM " + getName();
    }

    /**
     * Builds WhereStatement based on values in row.
     */
    protected WhereStatement buildWhereStatement(T row) {
        WhereStatement statement = new WhereStatement();

        // if row id present, compare with it
        if (row.getId() > 0) {
            // A positive id identifies the row on its own, so the other column values are not
            // compared.
            statement.whereClause = "rowid=" + row.getId();
            statement.whereArgs = null;
            return statement;
        }

        ContentValues values = getValues(row);
        // Null, empty-string and zero Integer/Long columns are dropped, so a row with only
        // defaults matches on its set fields alone and an unset field never has to equal null or
        // 0.
        removeNullValues(values);

        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<String>();

        // Every remaining column becomes an equality test joined with AND, so values {name="a",
        // size=3} give "name=? AND size=3" with args ["a"]. If removeNullValues leaves nothing,
        // the clause is "0", which matches no row.
        int count = values.size(), i = 1;

        for (String key : values.keySet()) {
            Object value = values.get(key);
            whereClause.append(key).append('=');
            // Numbers are written into the SQL text directly; every other value is bound as a
            // string argument.
            if (value instanceof Number) {
                whereClause.append(value.toString());
            } else {
                whereClause.append('?');
                whereArgs.add(value.toString());
            }
            if (i < count) {
                whereClause.append(" AND ");
            }
            i++;
        }

        statement.whereClause = count > 0 ? whereClause.toString() : "0";
        statement.whereArgs = whereArgs.toArray(new String[whereArgs.size()]);

        return statement;
    }

    /**
     * Deletes all data from the table.
     *
     * @return number of rows cleared, or -1 on a database error.
     */
    public int clear() {
        int deleted;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause deletes every row and returns the count of rows removed.
            deleted = db.delete(getName(), null, null);
        } catch (Exception e) {
            return -1;
        }
        if (deleted > 0) {
            notifyContentChanged(getName());
        }
        return deleted;
    }

    /**
     * Deletes the collection of rows from the table.
     *
     * @param notify indicates if you want to notify other listeners about the removed rows.
     * @return number of rows deleted.
     */
    @SuppressWarnings("WeakerAccess")
    public int delete(Collection<T> rows, boolean notify) {
        int deleted = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // All deletes share one transaction, so either every matching row goes or none does.
            // Any exception is swallowed and 0 is returned, as the transaction then rolls back.
            db.beginTransaction();

            for (T row : rows) {
                WhereStatement where = buildWhereStatement(row);
                deleted += db.delete(getName(), where.whereClause, where.whereArgs);
            }

            db.setTransactionSuccessful();

            // Listeners are notified only after setTransactionSuccessful and before endTransaction
            // commits, so a handler that reads right away may see the data before commit.
            if (deleted > 0 && notify) {
                notifyContentChanged(getName());
            }
        } catch (Exception e) {
            // ignore error; nothing was deleted
            deleted = 0;
        } finally {
            // The transaction is ended only if it began. Without setTransactionSuccessful it rolls
            // back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return deleted;
    }

    /**
     * Deletes the row from the table.
     *
     * @param notify indicates if you want to notify other listeners about the removed row.
     * @return number of rows deleted.
     */
    public int delete(T row, boolean notify) {
        List<T> rows = new ArrayList<T>();
        rows.add(row);
        return delete(rows, notify);
    }

    /**
     * Deletes the row from the table.
     *
     * @return number of rows deleted.
     */
    public int delete(T row) {
        return delete(row, true);
    }

    /**
     * Inserts the content into the database.
     *
     * @return true if rows were inserted.
     */
    public boolean insert(Collection<T> rows, boolean notify) {
        long retVal = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            for (T row : rows) {
                // A row that an existing row already matches is skipped, so calling insert twice
                // with the same values adds it only once.
                if (select(row).size() > 0) {
                    continue;
                }
                ContentValues values = getValues(row);
                // insertWithOnConflict returns -1 when the insert fails, and that value is still
                // passed to setId.
                long rowId = db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // update the id of the row
                row.setId(rowId);
                retVal = Math.max(retVal, rowId);
            }
            db.setTransactionSuccessful();
            // Listeners are notified whenever notify is set, even when every row was skipped.
            if (notify) {
                notifyContentChanged(getName());
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // The highest insert id is kept, so any row that went in gives true.
        return retVal > 0;
    }

    /**
     * Inserts the content into the database.
     *
     * @return true if the rows were inserted.
     */
    public boolean insert(Collection<T> rows) {
        return insert(rows, true);
    }

    /**
     * Inserts the content into the database.
     *
     * @return true if the rows were inserted.
     */
    public boolean insert(T... rows) {
        return insert(Arrays.asList(rows));
    }

    /**
     * Inserts the content into the database.
     *
     * @return the id of the inserted row, or a value of 0 or less if nothing was inserted.
     */
    public long insert(T row, boolean notify) {
        long rowId;
        try {
            // An existing match returns 0 without inserting, the same result as a failed insert.
            if (select(row).size() > 0) {
                return 0;
            }
            ContentValues values = getValues(row);
            SQLiteDatabase db = getWritableDatabase();
            rowId = db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            return 0;
        }
        // The id and the notification happen only when SQLite reports a new row id.
        if (rowId > 0) {
            // update the id of the row
            row.setId(rowId);
            if (notify) {
                notifyContentChanged(getName());
            }
        }
        return rowId;
    }

    /**
     * Inserts the content into the database.
     *
     * @return the id of the inserted row, or a value of 0 or less if nothing was inserted.
     */
    public long insert(T row) {
        return insert(row, true);
    }

    /**
     * Selects data from the table.
     */
    public List<T> select(T row) {
        Cursor c = null;
        List<T> rows = new ArrayList<T>();
        try {
            SQLiteDatabase db = getReadableDatabase();

            if (row == null) {
                c = db.rawQuery(getSelectStatement(), null);
            } else {
                WhereStatement where = buildWhereStatement(row);
                // A row with no set values gives "WHERE 0", so no rows come back.
                c = db.rawQuery(getSelectStatement() + " WHERE " + where.whereClause, where.whereArgs);
            }

            // A Throwable while reading rows leaves the list with only the rows read so far, and
            // the cursor is still closed.
            while (c.moveToNext()) {
                rows.add(onCreateObject(c));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // ignored error
                }
            }
        }

        return rows;
    }

    /**
     * Selects data from the table.
     */
    public List<T> select() {
        // A null row selects every row of the table.
        return select(null);
    }

    /**
     * Finds the only row which matches the parameters.
     *
     * @param row the content block to match with.
     * @return The found row or null.
     */
    public T selectOne(T row) {
        List<T> list = select(row);
        // Only the first match in query order is returned when several rows match.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Updates the table.
     */
    public boolean update(List<T> rows, boolean notify) {
        boolean retVal = false;

        SQLiteDatabase db = null;
        try {
            int update;
            boolean changed = false;
            db = getWritableDatabase();
            db.beginTransaction();

            for (T row : rows) {
                ContentValues values = getValues(row);
                WhereStatement where = buildWhereStatement(row);
                // The where clause is built from the same values being written, so a row without a
                // positive id matches only rows that already hold those values.
                update = db.updateWithOnConflict(getName(), values, where.whereClause, where.whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
                // Only the outcome of the last row is kept; listeners are notified once, after
                // every row went through.
                retVal = update > 0;
                changed |= retVal;
            }
            db.setTransactionSuccessful();
            if (changed && notify) {
                notifyContentChanged(getName());
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return retVal;
    }

    /**
     * Updates the table.
     */
    public boolean update(T row) {
        return update(row, true);
    }

    /**
     * Updates the table.
     */
    public boolean update(T row, boolean notify) {
        List<T> rows = new ArrayList<T>();
        rows.add(row);
        return update(rows, notify);
    }


    /**
     * Removes null, empty and zero values from content value map.
     *
     * @param values values to run through this method.
     */
    private void removeNullValues(ContentValues values) {

        List<String> keys = new ArrayList<String>();
        // Keys are copied first so entries can be removed while looping without changing the set
        // being iterated.
        keys.addAll(values.keySet());

        for (String key : keys) {
            Object value = values.get(key);
            if (value == null) {
                values.remove(key);
            } else if (value instanceof String && TextUtils.isEmpty((String) value)) {
                values.remove(key);
            } else if (value instanceof Integer && (int) value == 0) {
                values.remove(key);
            } else if (value instanceof Long && (long) value == 0) {
                values.remove(key);
            }
        }
    }
}
