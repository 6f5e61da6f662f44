package co.altaro.idinsights.server.Model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of an event: the text shown and the value logged when it is chosen. Serializable
 * because the answer lists are passed to fragments in a Bundle.
 */
public class Answer implements Serializable {
    private String answer;
    private int value;

    public Answer(String answer, int value) {
        this.answer = answer;
        this.value = value;
    }

    public String getAnswer() {
        return answer;
    }

    public int getValue() {
        return value;
    }

    /**
     * Items are {"answer": text, "value": int}. The first malformed entry throws.
     */
    public static ArrayList<Answer> createList(JSONArray array) throws JSONException {
        ArrayList<Answer> list = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            list.add(new Answer(json.getString("answer"), json.getInt("value")));
        }
        return list;
    }
}
