/*
 * Stores SDK event records in a local SQLite database and reads them back. Two tables share one
 * schema: one for regular events and one for pending events. initialize() must run first, because
 * it creates the database helper and preferences handle that every other method relies on. Writes
 * pass through insertRow, and reads pass through queryEvents. A full database is also recorded as
 * a persisted preference flag.
 */
package com.ralleren.sdk;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Internal SQLite-backed persistence for SDK events. Maintains two tables:
 * {@code ralleren_sdk_events} and {@code ralleren_sdk_events_pending}.
 *
 * <p>Open and insert failures are reported through return values rather
 * than thrown.
 */
@SuppressLint("ApplySharedPref")
class EventDatabase {

    /**
     * Stays null until initialize(), which is why the table helpers return false or null instead
     * of touching the database.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Not null-checked, so isDbFull and setDbFull throw if they are called before initialize().
     */
    private static SharedPreferences prefs;

    /** Opens the database and caches the SDK preferences handle. */
    static void initialize() {
        dbHelper = new DatabaseHelper(RallerenSDK.appContext);
        // Opening for writing here runs onCreate or onUpgrade at start-up. The size cap of 256 KiB
        // is what later makes inserts fail with SQLiteFullException.
        dbHelper.getWritableDatabase().setMaximumSize(256 * 1024);

        prefs = RallerenSDK.appContext.getSharedPreferences(
                RallerenSDK.appContext.getString(R.string.prefs),
                Context.MODE_PRIVATE);
    }

    /**
     * Empties a table. Returns false if the database is not open or cannot
     * be opened for writing.
     */
    private static synchronized boolean clearTable(String table) {
        if (dbHelper == null) {
            return false;
        }

        SQLiteDatabase db;

        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }

        // A null where-clause deletes every row, while the table itself and its schema are kept.
        db.delete(table, null, null);
        return true;
    }

    /** Returns null for SQL NULL columns, disambiguating from the empty string. */
    private static String getStringColumn(Cursor cursor, int columnIndex) {
        return cursor.getString(columnIndex);
    }

    /**
     * Clears the regular-event table. It is synchronized through clearTable.
     */
    static boolean clearEvents() {
        return clearTable("ralleren_sdk_events");
    }

    static boolean clearPendingEvents() {
        return clearTable("ralleren_sdk_events_pending");
    }

    static boolean isDbFull() {
        // Defaults to false when the flag has never been written.
        return prefs.getBoolean(RallerenSDK.appContext.getString(R.string.pref_is_db_full), false);
    }

    static EventManager.EventRecord[] getPendingEvents() {
        return queryEvents("ralleren_sdk_events_pending");
    }

    /** Returns false when the database is not open or the insert fails. */
    private static boolean insertRow(String table, ContentValues values) {
        if (dbHelper == null) {
            return false;
        }

        SQLiteDatabase db;

        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }

        long id;

        try {
            // The SQLiteFullException catch must stay ahead of the SQLiteException catch, because
            // it is a subclass and would otherwise never be reached.
            id = db.insertOrThrow(table, null, values);
        } catch (SQLiteFullException e) {
            // The flag stays true until a caller passes false to setDbFull, so it outlives this
            // call and app restarts.
            setDbFull(true);
            return false;
        } catch (SQLiteException e) {
            return false;
        }

        return id != -1;
    }

    /** Returns null for SQL NULL columns. */
    private static Long getLongColumn(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
    }

    static EventManager.EventRecord[] getEvents() {
        return queryEvents("ralleren_sdk_events");
    }

    /**
     * Keys must match the column names in CREATE_DATA_TABLE. The category is stored by enum name
     * so that queryEvents can restore it with valueOf.
     */
    private static ContentValues toContentValues(EventManager.EventRecord event) {
        ContentValues values = new ContentValues();
        values.put("time", event.timestamp);
        values.put("type", event.category.name());
        values.put("event", event.eventName);
        values.put("communication_type", event.dataType);
        values.put("sample_rate", event.sampleRate);
        values.put("range_mode", event.rangeMode);
        values.put("data", event.data);
        values.put("duration", event.duration);
        values.put("count", event.repeats);
        values.put("volume", event.volume);
        return values;
    }

    private static EventManager.EventRecord[] queryEvents(String table) {
        if (dbHelper == null) {
            return null;
        }

        // The table name is concatenated directly into the SQL. Only the two fixed table names
        // reach this method.
        String selectQuery = "SELECT  * FROM " + table;

        SQLiteDatabase db;

        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            return null;
        }

        Cursor cursor = db.rawQuery(selectQuery, null);

        // The array is sized to the row count up front and filled in cursor order, so an empty
        // table yields a zero-length array rather than null.
        EventManager.EventRecord[] events = new EventManager.EventRecord[cursor.getCount()];
        int index = 0;

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Ordered to match the table column definitions.
                    Long time = getLongColumn(cursor, 1);
                    // valueOf throws on an unknown or null type string. The exception leaves this
                    // method after the finally block closes the cursor, so the caller gets no
                    // partial array.
                    EventManager.EventCategory category = EventManager.EventCategory.valueOf(getStringColumn(cursor, 2));
                    String eventName = getStringColumn(cursor, 3);
                    String dataType = getStringColumn(cursor, 4);
                    Integer sampleRate = getIntColumn(cursor, 5);
                    String rangeMode = getStringColumn(cursor, 6);
                    String data = getStringColumn(cursor, 7);
                    Long duration = getLongColumn(cursor, 8);
                    Integer repeats = getIntColumn(cursor, 9);
                    Integer volume = getIntColumn(cursor, 10);

                    events[index++] = new EventManager.EventRecord(time, category, eventName, dataType, sampleRate, rangeMode, data, duration, repeats, volume);
                } while (cursor.moveToNext());
            }
        } finally {
            // Also closed when a row cannot be read.
            cursor.close();
        }
        return events;
    }

    /** Returns null for SQL NULL columns. */
    private static Integer getIntColumn(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
    }

    /**
     * Routes the record to the pending or the regular table according to isPending.
     */
    static synchronized boolean saveEvent(EventManager.EventRecord eventRecord, boolean isPending) {
        return insertRow(isPending ? "ralleren_sdk_events_pending" : "ralleren_sdk_events", toContentValues(eventRecord));
    }

    static synchronized boolean saveEvents(EventManager.EventRecord[] events, boolean isPending) {
        // Stops at the first failed insert without undoing earlier ones. For example, with five
        // events where the third fails, two rows stay saved and the method returns false.
        for (EventManager.EventRecord event : events) {
            if (!saveEvent(event, isPending)) {
                return false;
            }
        }

        return true;
    }

    static void setDbFull(boolean isFull) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RallerenSDK.appContext.getString(R.string.pref_is_db_full), isFull);
        // commit() writes synchronously, which is what the ApplySharedPref lint suppression on the
        // class allows.
        editor.commit();
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Raising this version number makes onUpgrade drop both tables on the next open,
            // discarding every stored event.
            super(context, "RallerenSDK.db", null, 8);
        }

        /**
         * The %s placeholder is filled with each table name. Column 0 is _id, which is why
         * queryEvents reads fields from index 1 to index 10.
         */
        private static final String CREATE_DATA_TABLE = "CREATE TABLE %s ("
                + "_id INTEGER PRIMARY KEY,"
                + "time INTEGER,"
                + "type TEXT,"
                + "event TEXT,"
                + "communication_type TEXT,"
                + "sample_rate INTEGER,"
                + "range_mode TEXT,"
                + "data TEXT,"
                + "duration INTEGER,"
                + "count INTEGER,"
                + "volume INTEGER "
                + ")";

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(String.format(CREATE_DATA_TABLE, "ralleren_sdk_events"));
            db.execSQL(String.format(CREATE_DATA_TABLE, "ralleren_sdk_events_pending"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both tables are dropped independently, ignoring failures, and
            // then recreated.
            try {
                // A plain DROP TABLE throws when the table does not exist, so each drop is guarded
                // on its own and a missing table does not block the other drop.
                db.execSQL("DROP TABLE ralleren_sdk_events");
            } catch (SQLException ignored) {
            }

            try {
                db.execSQL("DROP TABLE ralleren_sdk_events_pending");
            } catch (SQLException ignored) {
            }

            // Both tables come back empty, with the current schema.
            onCreate(db);
        }
    }
}
