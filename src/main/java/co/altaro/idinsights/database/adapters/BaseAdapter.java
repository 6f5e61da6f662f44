package co.altaro.idinsights.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import co.altaro.idinsights.database.DB;

/**
 * Base class for the table adapters: it holds the helper passed in and hands out its readable or
 * writable database through read() and write().
 */
public abstract class BaseAdapter {

    private DB db;

    public BaseAdapter(DB db) {
        this.db = db;
    }

    protected SQLiteDatabase read() {
        return db.getReadableDatabase();
    }

    protected SQLiteDatabase write() {
        return db.getWritableDatabase();
    }
}
