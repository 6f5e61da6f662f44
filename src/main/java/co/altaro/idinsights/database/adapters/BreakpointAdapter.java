/*
 * Records where a respondent left off in a project so that a session can be resumed. insert writes
 * the project, respondent, session and event; shouldContinueSession tests whether such a row
 * exists; getSessionId, getEventId and getTimestamp read it back; delete removes it. Every lookup
 * uses the same project and respondent filter and reads the first row returned, so when several
 * rows match, the one read depends on SQLite's row order, because no ORDER BY is given.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.altaro.idinsights.database.DB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BreakpointAdapter extends BaseAdapter {

    public static final String TABLE = "breakpoint_log";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "project_id INTEGER NOT NULL," +
            "respondent_id INTEGER NOT NULL," +
            "session_id INTEGER NOT NULL," +
            "event_id INTEGER NOT NULL," +
            "created_at INTEGER NOT NULL);";

    public BreakpointAdapter(DB dbHelper) {
        super(dbHelper);
    }

    /**
     * Adds a row without removing earlier rows for the same project and respondent; delete clears
     * all of them at once.
     */
    public void insert(int projectId, int respondentId, int sessionId, int eventId) {
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("respondent_id", respondentId);
        values.put("session_id", sessionId);
        values.put("event_id", eventId);
        values.put("created_at", System.currentTimeMillis());
        write().insert(TABLE, null, values);
    }

    public boolean shouldContinueSession(int projectId, int respondentId) {
        SQLiteDatabase db = read();

        String[] columns = new String[] {"id"};
        String[] selectionArgs = new String[] {String.valueOf(projectId), String.valueOf(respondentId)};

        Cursor cursor = db.query(TABLE, columns, "project_id = ? and respondent_id = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            // True when at least one row matches; the id column is fetched just to have something
            // to count.
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }

        return false;
    }

    public int getSessionId(int projectId, int respondentId) {
        SQLiteDatabase db = read();

        String[] columns = new String[] {"session_id"};
        String[] selectionArgs = new String[] {String.valueOf(projectId), String.valueOf(respondentId)};

        Cursor cursor = db.query(TABLE, columns, "project_id = ? and respondent_id = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            // 0 stands for a missing breakpoint, so a stored session id of 0 cannot be told apart
            // from no row.
            int sessionId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            return sessionId;
        }

        return 0;
    }

    public int getEventId(int projectId, int respondentId) {
        SQLiteDatabase db = read();

        String[] columns = new String[] {"event_id"};
        String[] selectionArgs = new String[] {String.valueOf(projectId), String.valueOf(respondentId)};

        Cursor cursor = db.query(TABLE, columns, "project_id = ? and respondent_id = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            // Uses the same 0 fallback as getSessionId when nothing matches.
            int eventId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            return eventId;
        }

        return 0;
    }

    /**
     * Formats created_at as dd-MM-yyyy HH:mm:ss in the default locale and time zone. Returns ""
     * when no row matches.
     */
    public String getTimestamp(int projectId, int respondentId) {
        SQLiteDatabase db = read();

        String[] columns = new String[] {"created_at"};
        String[] selectionArgs = new String[] {String.valueOf(projectId), String.valueOf(respondentId)};

        Cursor cursor = db.query(TABLE, columns, "project_id = ? and respondent_id = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            boolean found = cursor.moveToFirst();
            // The value is read before close, because a closed cursor can no longer be read.
            long millis = found ? cursor.getLong(0) : 0;
            cursor.close();
            if (!found) {
                return "";
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            Date resultDate = new Date(millis);
            return sdf.format(resultDate);
        }

        return "";
    }

    public boolean delete(int projectId, int respondentId) {
        // Removes every matching row and reports whether any were removed; it returns false when
        // no breakpoint was stored.
        int deletedRows = write().delete(TABLE, "project_id = ? and respondent_id = ?", new String[] {String.valueOf(projectId), String.valueOf(respondentId)});
        return deletedRows > 0;
    }
}
