/*
 * Builds the string-to-string parameter maps sent with server requests, keyed by ServerKey names.
 * Some methods take every value from their arguments. getSession, postAttributes, endSession and
 * event read ids from the Project singleton, so that singleton must already hold a respondent,
 * product or session id as needed. Device lists are JSON-encoded into a single string value.
 */
package co.altaro.idinsights.server;

import co.altaro.idinsights.database.DBModels.OfflineSessionLog;
import co.altaro.idinsights.server.Model.Device;
import co.altaro.idinsights.server.Model.Project;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRequestParams {

    public static Map<String, String> login(String projectCode, String respondentCode) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.PROJECT_CODE, projectCode);
        map.put(ServerKey.RESPONDENT_CODE, respondentCode);
        return map;
    }

    public static Map<String, String> app(String projectCode, String respondentCode, String languageCode) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.PROJECT_CODE, projectCode);
        map.put(ServerKey.RESPONDENT_CODE, respondentCode);
        map.put(ServerKey.LANGUAGE_CODE, languageCode);
        return map;
    }

    public static Map<String, String> offlineApp(String offlineCode, String deviceId) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.OFFLINE_CODE, offlineCode);
        map.put(ServerKey.DEVICE_ID, deviceId);
        return map;
    }

    public static Map<String, String> offlineRequestRespondents(String offlineCode, String deviceId, int numberOfRespondents) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.OFFLINE_CODE, offlineCode);
        map.put(ServerKey.DEVICE_ID, deviceId);
        // Numbers are sent as decimal strings, for example 10 becomes "10".
        map.put(ServerKey.NUMBER_OF_RESPONDENTS, String.valueOf(numberOfRespondents));
        return map;
    }

    public static Map<String, String> postAttributes(String attrs) {
        Map<String, String> map = new HashMap<>();
        // Needs a respondent set on the Project singleton before the call.
        map.put(ServerKey.RESPONDENT_ID, String.valueOf(Project.getInstance().getRespondent().getId()));
        map.put(ServerKey.ATTRIBUTES, attrs);
        return map;
    }

    public static Map<String, String> postAttributesMultiple(String array) {
        Map<String, String> map = new HashMap<>();
        // Uses the literal key "array", which ServerKey does not define.
        map.put("array", array);
        return map;
    }

    public static Map<String, String> getSession() {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.PROJECT_ID, String.valueOf(Project.getInstance().getId()));
        map.put(ServerKey.RESPONDENT_ID, String.valueOf(Project.getInstance().getRespondent().getId()));
        map.put(ServerKey.PRODUCT_ID, String.valueOf(Project.getInstance().getProduct().getId()));

        // Produces a string such as [{"device_type":...,"device_name":...,"mac_address":...}]. A
        // device whose fields throw JSONException is left out, and the remaining devices are still
        // sent.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;

        for (Device device : Project.getInstance().getDevices()) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("device_type", device.getType());
                jsonObject.put("device_name", device.getName());
                jsonObject.put("mac_address", device.getMacAddress());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        map.put(ServerKey.DEVICES, jsonArray.toString());

        return map;
    }

    /**
     * Offline counterpart of getSession, taking its ids from a stored log. Its devices value is
     * always the empty array "[]".
     */
    public static Map<String, String> requestSessionForOffline(OfflineSessionLog sessionLog) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.PROJECT_ID, String.valueOf(sessionLog.getProjectId()));
        map.put(ServerKey.RESPONDENT_ID, String.valueOf(sessionLog.getRespondentId()));
        map.put(ServerKey.PRODUCT_ID, String.valueOf(sessionLog.getProductId()));

        JSONArray jsonArray = new JSONArray();

        map.put(ServerKey.DEVICES, jsonArray.toString());

        return map;
    }

    public static Map<String, String> endSession() {
        Map<String, String> map = new HashMap<>();
        // The session id comes from the Project singleton, so it must be set before ending a
        // session or sending events.
        map.put(ServerKey.SESSION_ID, String.valueOf(Project.getInstance().getSessionId()));
        return map;
    }

    public static Map<String, String> event(String events) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.SESSION_ID, String.valueOf(Project.getInstance().getSessionId()));
        map.put(ServerKey.EVENTS, events);
        return map;
    }

    public static Map<String, String> data(String logs) {
        Map<String, String> map = new HashMap<>();
        map.put(ServerKey.LOGS, logs);
        return map;
    }

}
