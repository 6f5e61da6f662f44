/*
 * Queues session ids for upload in the session_log table. createSession adds an unsent row, getAll
 * lists the unsent rows, sessionSentToServer flags rows by session id, and deleteSentSessions
 * removes the flagged rows, so sent entries stay until that cleanup runs.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;

import co.altaro.idinsights.database.DB;
import co.altaro.idinsights.database.DBModels.OnlineSessionLog;

import java.util.ArrayList;
import java.util.List;

public class OnlineSessionAdapter extends BaseAdapter {

    private static final String TABLE = "session_log";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "project_id INTEGER NOT NULL," +
            "session_id INTEGER NOT NULL," +
            "sent_to_server INTEGER NOT NULL," +
            "created_at INTEGER NOT NULL);";

    public OnlineSessionAdapter(DB dbHelper) {
        super(dbHelper);
    }

    public void createSession(int projectId, int sessionId) {
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("session_id", sessionId);
        values.put("sent_to_server", 0);
        values.put("created_at", System.currentTimeMillis());
        write().insert(TABLE, null, values);
    }

    /**
     * Filters on session_id rather than on the row id, so every row sharing that session id is
     * flagged at once.
     */
    public void sessionSentToServer(int sessionId) {
        ContentValues values = new ContentValues();
        values.put("sent_to_server", 1);
        write().update(TABLE, values, "session_id = ?", new String[] {String.valueOf(sessionId)});
    }

    /**
     * Removes all flagged rows; unsent rows stay in the queue.
     */
    public void deleteSentSessions() {
        write().delete(TABLE, "sent_to_server = ?", new String[]{String.valueOf(1)});
    }

    public List<OnlineSessionLog> getAll() {
        List<OnlineSessionLog> logs = new ArrayList<>();
        // Values are read as text and parsed, so a non-numeric value would throw
        // NumberFormatException.
        Cursor cursor = read().query(TABLE, new String[] { "id", "project_id", "session_id", "created_at"}, "sent_to_server = ?", new String[] {String.valueOf(0)}, null,  null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    logs.add(new OnlineSessionLog(
                            Integer.parseInt(cursor.getString(0)),
                            Integer.parseInt(cursor.getString(1)),
                            Integer.parseInt(cursor.getString(2)),
                            Long.parseLong(cursor.getString(3))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return logs;
    }
}
