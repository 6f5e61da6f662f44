/*
 * Keeps a local queue of respondent attribute arrays in the attribute_log table until they are
 * sent. insert adds a row marked unsent, getAll returns the unsent rows, and sentToServer flags
 * the given row ids, so a sync reads getAll first and passes ids from that list to sentToServer.
 * attributesLogged reports whether any row exists for a respondent.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.altaro.idinsights.database.DB;
import co.altaro.idinsights.database.DBModels.OfflineAttributes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AttributeAdapter extends BaseAdapter {

    private static final String TABLE = "attribute_log";

    /**
     * sent_to_server is used as a 0/1 flag; created_at holds epoch milliseconds.
     */
    public static final String CREATE_TABLE_LOG = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "respondent_id INTEGER NOT NULL," +
            "attributes TEXT NOT NULL," +
            "sent_to_server INTEGER NOT NULL," +
            "created_at INTEGER NOT NULL);";

    public AttributeAdapter(DB dbHelper) {
        super(dbHelper);
    }

    /**
     * Each call adds a new row, so logging one respondent twice leaves two rows, and getAll
     * returns both while they are unsent.
     */
    public void insert(int respondentId, JSONArray attributes) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("respondent_id", respondentId);
        values.put("attributes", attributes.toString());
        values.put("sent_to_server", 0);
        values.put("created_at", System.currentTimeMillis());
        write().insert(TABLE, null, values);
    }

    public boolean attributesLogged(int respondentId) {

        SQLiteDatabase db = read();
        String[] columns = new String[] {"respondent_id"};
        Cursor cursor = db.query(TABLE, columns, "respondent_id = ?", new String[] {String.valueOf(respondentId)}, null, null, null);
        if (cursor != null) {
            // Counts every row of the respondent, whether sent or not.
            boolean logged = cursor.getCount() > 0;
            cursor.close();
            return logged;
        }

        return false;
    }

    public List<OfflineAttributes> getAll() {
        List<OfflineAttributes> logs = new ArrayList<>();
        Cursor cursor = read().query(TABLE, new String[] { "id", "respondent_id", "attributes"}, "sent_to_server = ?", new String [] {String.valueOf(0)}, null,  null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The integer columns are read as text and parsed with Integer.valueOf, so a
                    // non-numeric value would throw NumberFormatException.
                    logs.add(new OfflineAttributes(
                            Integer.valueOf(cursor.getString(0)),
                            Integer.valueOf(cursor.getString(1)),
                            cursor.getString(2)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return logs;
    }

    public void sentToServer(String[] ids) {

        // An empty array skips the statement, which also keeps makePlaceholders from throwing.
        if (ids.length > 0) {
            // One placeholder per id lets the ids be bound rather than spliced into the SQL; three
            // ids give "id in (?,?,?)".
            String query = "update " + TABLE + " set sent_to_server=1 where id in (" + makePlaceholders(ids.length) + ")";
            Log.d("dbdebug", query);
            // the update only runs once the cursor is moved
            Cursor cursor = write().rawQuery(query, ids);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.close();
            }
        }
    }

    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity matches the result exactly: len 3 gives "?,?,?", which is 5 characters,
            // or 3*2-1.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
