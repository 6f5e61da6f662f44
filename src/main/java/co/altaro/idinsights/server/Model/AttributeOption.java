package co.altaro.idinsights.server.Model;

import co.altaro.idinsights.server.Translate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One selectable option of an attribute: its title and the value sent when it is chosen.
 */
public class AttributeOption {
    private String title;
    private int value;

    public AttributeOption(String title, int value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }

    /**
     * Untranslated form, where title is a plain string.
     */
    public static List<AttributeOption> createList(JSONArray array) throws JSONException {
        List<AttributeOption> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            list.add(new AttributeOption(json.getString("title"), json.getInt("value")));
        }
        return list;
    }

    /**
     * Translated form, where title is a per-language object resolved for the given language code.
     */
    public static List<AttributeOption> createList(JSONArray array, String language) throws JSONException {
        List<AttributeOption> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            list.add(new AttributeOption(Translate.translate(json.getJSONObject("title"), language), json.getInt("value")));
        }
        return list;
    }
}
