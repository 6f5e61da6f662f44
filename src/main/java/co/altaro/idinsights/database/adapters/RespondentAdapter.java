/*
 * Saves typed attribute values for respondents, such as names under TYPE_NAME, grouped by offline
 * code in the respondent_attrs table. insert adds one value, and getAttrsByType returns all values
 * of one type for one code as a map from respondent id to value.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;

import co.altaro.idinsights.database.DB;

import java.util.HashMap;
import java.util.Map;

public class RespondentAdapter extends BaseAdapter {

    private static final String TABLE = "respondent_attrs";

    /**
     * Type tag for respondent names, passed as the type argument.
     */
    public static final String TYPE_NAME = "NAME";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "offline_code INTEGER NOT NULL," +
            "respondent_id INTEGER NOT NULL," +
            "type TEXT NOT NULL," +
            "value TEXT NOT NULL);";

    public RespondentAdapter(DB dbHelper) {
        super(dbHelper);
    }

    /**
     * Nothing here prevents a second row for the same code, respondent and type.
     */
    public void insert(String offlineCode, int respondentId, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("offline_code", offlineCode);
        values.put("respondent_id", respondentId);
        values.put("type", type);
        values.put("value", value);

        write().insert(TABLE, null, values);
    }

    public Map<Integer, String> getAttrsByType(String offlineCode, String type) {
        Map<Integer, String> attrs = new HashMap<>();

        Cursor cursor = read().query(TABLE, new String[] { "respondent_id", "value"}, "offline_code = ? and type = ?", new String[] {offlineCode, type}, null,  null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // When a respondent has several rows of the type, each put overwrites the
                    // previous one, so the map keeps the value from the last row read.
                    attrs.put(Integer.parseInt(cursor.getString(0)), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return attrs;
    }
}
