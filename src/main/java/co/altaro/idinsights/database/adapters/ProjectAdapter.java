/*
 * Stores downloaded projects as JSON in the projects table, keyed by offline code. storeProject
 * replaces any row with the same code, and getProject and getAllProjects read back the saved
 * object. The respondents array is kept in its own column, so updateRespondents can change it and
 * getRespondents can build Respondent objects from it without touching the stored project object.
 */
package co.altaro.idinsights.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import co.altaro.idinsights.database.DB;
import co.altaro.idinsights.server.Model.Respondent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectAdapter extends BaseAdapter {

    private static final String TABLE = "projects";

    public static final String CREATE_TABLE_PROJECTS = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "offline_code TEXT NOT NULL," +
            "object TEXT NOT NULL," +
            "respondents TEXT NOT NULL);";

    public ProjectAdapter(DB dbHelper) {
        super(dbHelper);
    }

    /**
     * The two checks agree: moveToFirst is false on an empty result, so the result is true once a
     * single row matches.
     */
    public boolean projectExists(String offlineCode) {
        SQLiteDatabase db = read();
        String[] columns = new String[] {"offline_code"};
        Cursor cursor = db.query(TABLE, columns, "offline_code = ?", new String[] {offlineCode}, null, null, null);
        if (cursor != null) {
            boolean exists = cursor.moveToFirst() && cursor.getCount() > 0;
            cursor.close();
            return exists;
        }

        return false;
    }

    /**
     * Returns (offline code, project name) pairs, with the name taken from object.project.name; a
     * row whose JSON lacks that path makes the whole call throw JSONException.
     */
    public List<Pair<String, String>> getAllProjects() throws JSONException {
        List<Pair<String, String>> pairs = new ArrayList<>();
        Cursor cursor = read().query(TABLE, new String[] {"offline_code", "object"}, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String offlineCode = cursor.getString(0);
                    String projectName = new JSONObject(cursor.getString(1)).getJSONObject("project").getString("name");
                    pairs.add(new Pair<>(offlineCode, projectName));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return pairs;
    }

    public void storeProject(JSONObject project) throws JSONException {
        // The code must sit at project.offline_code; a missing key throws before anything is
        // deleted.
        String offlineCode = project.getJSONObject("project").getString("offline_code");
        // Removing the old row before inserting keeps at most one row per offline code.
        write().delete(TABLE, "offline_code = ?", new String[] {offlineCode});

        ContentValues values = new ContentValues();
        values.put("offline_code", offlineCode);
        values.put("object", project.toString());
        // The respondents are copied into their own column. updateRespondents later changes this
        // column alone, so the copy inside object can fall behind.
        values.put("respondents", project.getJSONArray("respondents").toString());
        write().insert(TABLE, null, values);
    }

    public JSONObject getProject(String offlineCode) throws JSONException {
        Cursor cursor = read().query(TABLE, new String[] {"object"}, "offline_code = ?", new String[] {offlineCode}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(0);
                cursor.close();
                return new JSONObject(json);
            }
            cursor.close();
        }
        // null, not an empty object, means no project is stored for the code.
        return null;
    }

    /**
     * An unknown code updates no row and raises no error.
     */
    public void updateRespondents(String offlineCode, JSONArray respondents) {
        ContentValues values = new ContentValues();
        values.put("respondents", respondents.toString());
        write().update(TABLE, values, "offline_code = ?", new String[] {offlineCode});
    }

    public List<Respondent> getRespondents(String offlineCode) throws JSONException {
        List<Respondent> respondents = new ArrayList<>();

        SQLiteDatabase db = read();
        String[] columns = new String[] {"respondents"};
        Cursor cursor = db.query(TABLE, columns, "offline_code = ?", new String[] {offlineCode}, null, null, null);
        if (cursor != null) {
            // The array is the one last written by storeProject or updateRespondents; each element
            // goes through Respondent.create in array order.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                JSONArray rsps = new JSONArray(cursor.getString(0));
                for (int i = 0; i < rsps.length(); i++) {
                    respondents.add(Respondent.create(rsps.getJSONObject(i)));
                }
            }
            cursor.close();
        }

        return respondents;
    }
}
