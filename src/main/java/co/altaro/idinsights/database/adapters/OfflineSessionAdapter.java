/*
 * Tracks survey sessions run offline in the offline_session_log table. createSession opens a
 * session with over = 0, endSession closes it with over = 1, and sessionSentToServer flags it once
 * it has been uploaded. getAll returns closed, unsent sessions, and deleteNotFinishedSessions
 * drops the ones still open. sessionCount and productCount count closed sessions alone, so an open
 * session never appears in them.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import co.altaro.idinsights.database.DB;
import co.altaro.idinsights.database.DBModels.OfflineSessionLog;
import co.altaro.idinsights.server.Model.Product;

import java.util.ArrayList;
import java.util.List;

public class OfflineSessionAdapter extends BaseAdapter {

    private static final String TABLE = "offline_session_log";

    /**
     * over and sent_to_server are 0/1 flags; created_at is epoch milliseconds.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "project_id INTEGER NOT NULL," +
            "respondent_id INTEGER NOT NULL," +
            "product_id INTEGER NOT NULL," +
            "language_id INTEGER NOT NULL," +
            "over INTEGER NOT NULL," +
            "sent_to_server INTEGER NOT NULL," +
            "created_at INTEGER NOT NULL);";

    public OfflineSessionAdapter(DB dbHelper) {
        super(dbHelper);
    }

    /**
     * Counts closed sessions whether they were sent or not.
     */
    public int sessionCount(int respondentId) {
        SQLiteDatabase db = read();
        String[] columns = new String[] {"id"};
        String[] selectionArgs = new String[] {String.valueOf(respondentId), String.valueOf(1)};
        Cursor cursor = db.query(TABLE, columns, "respondent_id = ? and over = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Runs one query per product and returns (product id, closed-session count) pairs in the order
     * of the list. A product with no sessions gets a count of 0, and an empty list gives an empty
     * result.
     */
    public List<Pair<Integer, Integer>> productCount(int respondentId, List<Product> products) {
        List<Pair<Integer, Integer>> counts = new ArrayList<>();
        for (Product product : products) {
            SQLiteDatabase db = read();
            Cursor cursor = db.query(TABLE, new String[] {"id"},
                    "respondent_id = ? and product_id = ? and over = ?",
                    new String[] {String.valueOf(respondentId), String.valueOf(product.getId()), String.valueOf(1)}, null, null, null);
            if (cursor != null) {
                counts.add(new Pair<>(product.getId(), cursor.getCount()));
                cursor.close();
            }
        }
        return counts;
    }

    public List<OfflineSessionLog> getAll() {
        List<OfflineSessionLog> logs = new ArrayList<>();
        // language_id is stored but not read back here.
        Cursor cursor = read().query(TABLE, new String[] { "id", "project_id", "respondent_id", "product_id", "created_at"}, "over = ? and sent_to_server = ?", new String[] {String.valueOf(1), String.valueOf(0)}, null,  null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    logs.add(new OfflineSessionLog(
                            Integer.parseInt(cursor.getString(0)),
                            Integer.parseInt(cursor.getString(1)),
                            Integer.parseInt(cursor.getString(2)),
                            Integer.parseInt(cursor.getString(3)),
                            Long.parseLong(cursor.getString(4))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return logs;
    }

    /**
     * Removes every session still open, for all respondents and projects.
     */
    public void deleteNotFinishedSessions() {
        write().delete(TABLE, "over = ?", new String[] {String.valueOf(0)});
    }

    public int createSession(int projectId, int respondentId, int productId, int languageId) {
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("respondent_id", respondentId);
        values.put("product_id", productId);
        values.put("language_id", languageId);
        values.put("over", 0);
        values.put("sent_to_server", 0);
        values.put("created_at", System.currentTimeMillis());
        // Returns the new row id, which endSession and sessionSentToServer take as sessionId.
        // insert reports -1 on failure, and the cast narrows the long row id to int.
        return (int)write().insert(TABLE, null, values);
    }

    /**
     * Matches on the row id; an unknown id updates nothing and raises no error.
     */
    public void endSession(int sessionId) {
        ContentValues values = new ContentValues();
        values.put("over", 1);

        write().update(TABLE, values, "id = ?", new String[] {String.valueOf(sessionId)});
    }

    /**
     * A session flagged here while still open stays out of getAll, because getAll also requires
     * over = 1.
     */
    public void sessionSentToServer(int sessionId) {
        ContentValues values = new ContentValues();
        values.put("sent_to_server", 1);

        write().update(TABLE, values, "id = ?", new String[] {String.valueOf(sessionId)});
    }
}
