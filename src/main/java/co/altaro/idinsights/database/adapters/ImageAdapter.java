/*
 * Maps image URLs to local file paths in the images table. insert adds a pair, getPath looks up
 * the path for a URL, and print writes every pair to the debug log.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import co.altaro.idinsights.database.DB;

public class ImageAdapter extends BaseAdapter {

    private static final String TABLE = "images";

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "url TEXT NOT NULL," +
            "path TEXT NOT NULL);";

    public ImageAdapter(DB dbHelper) {
        super(dbHelper);
    }

    /**
     * url has no unique constraint, so inserting the same URL twice stores two rows, and getPath
     * returns whichever row SQLite yields first.
     */
    public void insert(String url, String path) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("path", path);
        write().insert(TABLE, null, values);
    }

    public String getPath(String url) {
        Cursor cursor = read().query(TABLE, new String[] { "path"}, "url = ?", new String[] {url}, null,  null, null);
        // An empty string, not null, signals that the URL has no stored path.
        String path = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Logs each row as "url - path" under the dbdebug tag.
     */
    public void print() {
        Cursor cursor = read().query(TABLE, new String[] { "url", "path"}, null, null, null,  null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Log.d("dbdebug", cursor.getString(0) + " - " + cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
