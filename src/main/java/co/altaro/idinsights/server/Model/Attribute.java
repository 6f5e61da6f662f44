/*
 * Builds Attribute objects from server JSON arrays; each holds an id, a title, a
 * multiple-selection flag and its AttributeOption list. The plain path reads the title as a
 * string. The language path reads the title as an object, picks its text through
 * Translate.translate, and passes the same language on to the options.
 */
package co.altaro.idinsights.server.Model;

import co.altaro.idinsights.server.Translate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attribute {
    private int id;
    private String title;
    private boolean allowMultiple;
    private List<AttributeOption> options;

    public Attribute(int id, String title, boolean allowMultiple, List<AttributeOption> options) {
        this.id = id;
        this.title = title;
        this.allowMultiple = allowMultiple;
        this.options = options;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAllowMultiple() {
        return allowMultiple;
    }

    public List<AttributeOption> getOptions() {
        return options;
    }

    private static Attribute create(JSONObject json) throws JSONException {
        // allow_multiple_selection counts as true only when it equals 1, so 0, 2 or -1 give false;
        // a missing key throws JSONException.
        return new Attribute(json.getInt("id"),
                json.getString("title"),
                json.getInt("allow_multiple_selection")==1,
                AttributeOption.createList(json.getJSONArray("options")));
    }

    private static Attribute create(JSONObject json, String language) throws JSONException {
        return new Attribute(
                json.getInt("id"),
                Translate.translate(json.getJSONObject("title"), language),
                json.getInt("allow_multiple_selection")==1,
                AttributeOption.createList(json.getJSONArray("options"), language)
        );
    }

    /**
     * A malformed element throws out of the loop, so the caller gets no partial list.
     */
    public static List<Attribute> createList(JSONArray json) throws JSONException {
        List<Attribute> attributes = new ArrayList<>();
        for (int i=0; i<json.length(); i++)
            attributes.add(create(json.getJSONObject(i)));
        return attributes;
    }

    /**
     * Unlike the plain variant, each element's title must be a JSON object of translations.
     */
    public static List<Attribute> createList(JSONArray array, String language) throws JSONException {
        List<Attribute> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            list.add(create(array.getJSONObject(i), language));
        }
        return list;
    }
}
