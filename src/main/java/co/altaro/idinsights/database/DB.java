/*
 * Owns the app's single SQLite database file and its schema. getInstance lazily builds one helper
 * per process, and the first Context passed in is the one kept. On a fresh install onCreate
 * creates all seven tables at the current version. On an older file onUpgrade runs version steps
 * in order instead, so a table added later must appear both in onCreate and in its upgrade step,
 * as breakpoint_log does.
 */
package co.altaro.idinsights.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB extends SQLiteOpenHelper {
    private static final String NAME = "idinsights.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this, so raising it
     * needs a matching step there and the new schema in onCreate.
     */
    private static final int VERSION = 3;
    private static DB mInstance;

    private DB(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Synchronized so two threads cannot each build a helper; later calls ignore their Context
     * argument.
     */
    static synchronized DB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DB(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, and onUpgrade is then skipped
        // entirely.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS projects (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "offline_code TEXT NOT NULL," +
                        "object TEXT NOT NULL," +
                        "respondents TEXT NOT NULL" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS offline_session_log (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "project_id INTEGER NOT NULL," +
                        "respondent_id INTEGER NOT NULL," +
                        "product_id INTEGER NOT NULL," +
                        "language_id INTEGER NOT NULL," +
                        "over INTEGER NOT NULL," +
                        "sent_to_server INTEGER NOT NULL," +
                        "created_at INTEGER NOT NULL" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS attribute_log (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "respondent_id INTEGER NOT NULL," +
                        "attributes TEXT NOT NULL," +
                        "sent_to_server INTEGER NOT NULL," +
                        "created_at INTEGER NOT NULL" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS images (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT NOT NULL," +
                        "path TEXT NOT NULL" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS respondent_attrs(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "offline_code INTEGER NOT NULL," +
                        "respondent_id INTEGER NOT NULL," +
                        "type TEXT NOT NULL," +
                        "value TEXT NOT NULL" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS session_log (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "project_id INTEGER NOT NULL," +
                        "session_id INTEGER NOT NULL," +
                        "sent_to_server INTEGER NOT NULL," +
                        "created_at INTEGER NOT NULL" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS breakpoint_log (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "project_id INTEGER NOT NULL," +
                        "respondent_id INTEGER NOT NULL," +
                        "session_id INTEGER NOT NULL," +
                        "event_id INTEGER NOT NULL," +
                        "created_at INTEGER NOT NULL" +
                        ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: a version-1 file runs both blocks, a version-2 file only the
        // second, and a version-3 file neither.
        if (oldVersion < 2) {
            Log.d("devtag", "UPDATE ATTRIBUTE LOG TABLE");
            // Dropping the table discards every attribute_log row stored under version 1 before
            // the table is recreated.
            db.execSQL("DROP TABLE IF EXISTS attribute_log");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS attribute_log (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "respondent_id INTEGER NOT NULL," +
                            "attributes TEXT NOT NULL," +
                            "sent_to_server INTEGER NOT NULL," +
                            "created_at INTEGER NOT NULL" +
                            ");"
            );
        }
        // IF NOT EXISTS keeps this step harmless if breakpoint_log is already present.
        if (oldVersion < 3) {
            Log.d("devtag", "CREATE BREAKPOINT TABLE");
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS breakpoint_log (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "project_id INTEGER NOT NULL," +
                            "respondent_id INTEGER NOT NULL," +
                            "session_id INTEGER NOT NULL," +
                            "event_id INTEGER NOT NULL," +
                            "created_at INTEGER NOT NULL" +
                            ");"
            );
        }
    }
}
