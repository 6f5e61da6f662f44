package co.altaro.idinsights.server.Model;

import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.MyUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language a project can run in. The image field holds a resolved location of its flag, not the
 * raw JSON value.
 */
public class Language {
    private String code;
    private String name;
    private String image;

    public Language(String code, String name, String image) {
        this.code = code;
        this.name = name;
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /**
     * Online form: image is passed through MyUrl.mediaUrl. The first malformed entry throws.
     */
    public static List<Language> createList(JSONArray array) throws JSONException {
        List<Language> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            list.add(new Language(json.getString("code"),
                    json.getString("name"),
                    MyUrl.mediaUrl(json.getString("image"))));
        }
        return list;
    }

    /**
     * Offline form: the media URL for image is passed to db.Image().getPath, and that local file
     * path is stored as the image ("" when the image was not stored).
     */
    public static List<Language> createList(JSONArray array, DBAdapter db) throws JSONException {
        List<Language> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            list.add(new Language(json.getString("code"),
                    json.getString("name"),
                    db.Image().getPath(MyUrl.mediaUrl(json.getString("image")))));
        }
        return list;
    }
}
