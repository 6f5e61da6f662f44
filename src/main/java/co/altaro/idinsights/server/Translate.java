package co.altaro.idinsights.server;

import org.json.JSONException;
import org.json.JSONObject;

public class Translate {

    // Returns the text for the given language code, or the "def" entry if missing or empty
    public static String translate(JSONObject jsonObject, String code) throws JSONException {
        if (jsonObject.has(code) && !jsonObject.getString(code).equals("")) {
            return jsonObject.getString(code);
        }
        return jsonObject.getString("def");
    }

}
