/*
 * Hands out one process-wide readable and one writable SQLiteDatabase, taken from the
 * DatabaseHelper singleton. Each handle is opened lazily on first request with double-checked
 * locking on a volatile field. Separate locks mean setting up one handle does not wait on the
 * other.
 */
package com.zalrebex.zangi.core.conversation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.conversation.DatabaseHelper;

public class DatabaseProvider {
    private static volatile SQLiteDatabase readableDb; // Lazy initialized in the getter
    private static volatile SQLiteDatabase writableDb; // Lazy initialized in the getter
    private static final Object readLock = new Object();
    private static final Object writeLock = new Object();

    public static SQLiteDatabase getReadableDatabase(Context context) {
        if (readableDb == null) {
            synchronized (readLock) {
                if (readableDb == null) {
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    readableDb = helper.getReadableDatabase();
                }
            }
        }
        return readableDb;
    }

    public static SQLiteDatabase getWritableDatabase(Context context) {
        if (writableDb == null) {
            synchronized (writeLock) {
                if (writableDb == null) {
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    writableDb = helper.getWritableDatabase();
                }
            }
        }
        return writableDb;
    }

    /**
     * Only drops the cached references without calling close() on them. The next getter call asks
     * DatabaseHelper for a handle again.
     */
    public static void closeDatabases() {
        synchronized (writeLock) {
            writableDb = null;
        }
        synchronized (readLock) {
            readableDb = null;
        }
    }
}
