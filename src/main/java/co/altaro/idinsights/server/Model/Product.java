/*
 * Builds Product records from server JSON. def() supplies a placeholder with id -1 and empty
 * strings, and Project uses it as its initial product. The plain create stores the logo as the URL
 * from MyUrl.mediaUrl. The language variant translates the name object and stores whatever
 * db.Image().getPath returns for that URL.
 */
package co.altaro.idinsights.server.Model;

import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.server.Translate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    private int id;
    private String code;
    private String name;
    private String alias;
    private String logo;

    public Product(int id, String code, String name, String alias, String logo) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.alias = alias;
        this.logo = logo;
    }

    public static Product def() {
        return new Product(-1, "", "", "", "");
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getLogo() {
        return logo;
    }

    public static Product create(JSONObject json) throws JSONException {
        return new Product(json.getInt("id"),
                json.getString("code"),
                json.getString("name"),
                json.getString("alias"),
                MyUrl.mediaUrl(json.getString("logo"))
        );
    }

    /**
     * Here name must be a JSON object of translations rather than a string, unlike the plain
     * create.
     */
    public static Product create(JSONObject json, DBAdapter db, String language) throws JSONException {
        return new Product(json.getInt("id"),
                json.getString("code"),
                Translate.translate(json.getJSONObject("name"), language),
                json.getString("alias"),
                db.Image().getPath(MyUrl.mediaUrl(json.getString("logo")))
        );
    }

    /**
     * Always uses the translating variant; one malformed element throws and the list is discarded.
     */
    public static List<Product> createList(JSONArray array, DBAdapter db, String language) throws JSONException {
        List<Product> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++)
            list.add(create(array.getJSONObject(i), db, language));
        return list;
    }
}
