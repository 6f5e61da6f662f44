/*
 * Parses the server's standard JSON envelope: "r" is OK or NO, "type" decides how messages are
 * shown, and the envelope carries either "data" or "msg". The constructor fills valid, type, and
 * either data or message. Getters then read fields out of data, and showMessage shows message in a
 * toast or text view, or logs it. Parse failures set the developer type, so the problem is logged
 * instead of shown to the user.
 */
package co.altaro.idinsights.server;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.server.Model.Language;
import co.altaro.idinsights.server.Model.Project;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Reader {

    protected static final String TYPE_DEVELOPER = "developer";
    protected static final String TYPE_USER = "user";

    protected static final String RESPONSE        = "r";
    protected static final String RESPONSE_TYPE   = "type";
    protected static final String RESPONSE_MESSAGE= "msg";
    protected static final String RESPONSE_DATA   = "data";

    protected static final String RESPONSE_OK     = "OK";
    protected static final String RESPONSE_NO     = "NO";

    protected JSONObject data;
    protected boolean valid;
    protected String message;
    protected String type;

    /**
     * Example: {"r":"OK","type":"user","data":{...}} gives valid true and sets data.
     * {"r":"NO","type":"user","msg":"..."} gives valid false and a message for the user. If any
     * key is missing, the catch forces valid false, even when "r" was OK.
     */
    public Reader(JSONObject response) {
        try {
            valid = response.getString(RESPONSE).equals(RESPONSE_OK);
            type = response.getString(RESPONSE_TYPE);
            if (valid) {
                data = response.getJSONObject(RESPONSE_DATA);
            } else {
                message = response.getString(RESPONSE_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("AppDebug", e.toString());
            valid = false;
            type = TYPE_DEVELOPER;
            message = e.toString();
        }
    }

    /**
     * Types other than developer and user show nothing.
     */
    public void showMessage(Context context) {
        if (type.equals(TYPE_DEVELOPER)) {
            Log.d("AppDebug", message);
        } else if (type.equals(TYPE_USER)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showMessage(TextView tv) {
        if (type.equals(TYPE_DEVELOPER)) {
            Log.d("AppDebug", message);
        } else if (type.equals(TYPE_USER)) {
            tv.setText(message);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public JSONObject getData() {
        return data;
    }

    public String getDefaultLanguage() {
        try {
            return data.getString("default_language");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Used when default_language is absent.
        return "eng";
    }

    public List<Language> loadLanguages() {
        List<Language> languages = new ArrayList<>();
        try {
            languages = Language.createList(data.getJSONArray("languages"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty list means the key was missing.
        return languages;
    }

    /**
     * On failure, sets a developer message so showMessage logs it, and leaves the project's
     * session id unchanged.
     */
    public boolean getSession(Project project) {
        try {
            int sessionId = data.getInt("session_id");
            Log.d("AppDebug", "ONLINE SESSION_ID="+sessionId);
            project.setSessionId(sessionId);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            message = e.toString();
            type = TYPE_DEVELOPER;
            return false;
        }
    }

    public int getRequestedSession() {
        try {
            int sessionId = data.getInt("session_id");
            Log.d("AppDebug", "OFFLINE SESSION_ID="+sessionId);
            return sessionId;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("AppDebug", e.toString());
            // Returns -1 when session_id is absent. Unlike getSession, it records no message.
            return -1;
        }
    }

    /**
     * Timeouts and missing connections produce a toast. Any other error is only logged, together
     * with the response body decoded as UTF-8 when one exists.
     */
    public static void volleyError(Context context, VolleyError error){

        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            Toast.makeText(context, "Internet Disconnected!", Toast.LENGTH_LONG).show();
        } else {
            Log.d("AppDebug", error.toString());
            if (error.networkResponse != null) {
                byte[] data = error.networkResponse.data;
                if (data != null) {
                    try {
                        Log.d("AppDebug", new String(data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        Log.d("AppDebug", e1.toString());
                    }
                }
            }
        }
    }

}
