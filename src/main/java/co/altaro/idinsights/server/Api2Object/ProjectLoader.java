/*
 * Wraps one JSON payload and gives subclasses typed access to its top-level sections, such as
 * "project", "events", "products" and "answer_sets". It also gives them helpers that read optional
 * keys with a fallback. Subclasses fill the Project held in the protected field by pulling
 * sections through these getters. Each section getter throws JSONException when its key is absent,
 * while the value helpers return the supplied default instead.
 */
package co.altaro.idinsights.server.Api2Object;

import co.altaro.idinsights.server.Model.Project;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProjectLoader {

    protected Project project;
    private JSONObject object;

    public ProjectLoader(Project project, JSONObject object) {
        this.project = project;
        this.object = object;
    }

    /**
     * A present key is read as an integer and is true only when it is above zero, so 1 gives true
     * and 0 or -3 give false. A present key holding a non-numeric value throws rather than falling
     * back to def.
     */
    protected boolean getBooleanValue(JSONObject source, String what, boolean def) throws JSONException {
        if (source.has(what)) {
            return source.getInt(what) > 0;
        } else {
            return def;
        }
    }

    protected int getIntValue(JSONObject source, String what, int def) throws JSONException {
        return source.has(what) ? source.getInt(what) : def;
    }

    protected String getStringValue(JSONObject source, String what, String def) throws JSONException {
        return source.has(what) ? source.getString(what) : def;
    }

    /**
     * Reads LANGUAGE from project.attrs and falls back to "eng" when it is absent; throws if the
     * "project" object or its "attrs" object is missing.
     */
    public String getDefaultLanguage() throws JSONException {
        return getStringValue(getProjectAttrs(), "LANGUAGE", "eng");
    }

    protected JSONObject getProject() throws JSONException {
        return object.getJSONObject("project");
    }

    protected JSONArray getLanguages() throws JSONException {
        return object.getJSONArray("languages");
    }

    protected JSONArray getEvents() throws JSONException {
        return object.getJSONArray("events");
    }

    protected JSONArray getAttributes() throws JSONException {
        return object.getJSONArray("attributes");
    }

    protected JSONArray getBreakpoints() throws JSONException {
        return object.getJSONArray("breakpoints");
    }

    protected JSONObject getProduct() throws JSONException {
        return object.getJSONObject("product");
    }

    protected JSONArray getProducts() throws JSONException {
        return object.getJSONArray("products");
    }

    protected JSONObject getRespondent() throws JSONException {
        return object.getJSONObject("respondent");
    }

    /**
     * Nested under "project", so both levels must exist or this throws.
     */
    protected JSONObject getProjectAttrs() throws JSONException {
        return getProject().getJSONObject("attrs");
    }

    protected JSONArray getAnswerSetsArray() throws JSONException {
        return object.getJSONArray("answer_sets");
    }

    protected JSONArray getEventGroupsArray() throws JSONException {
        return object.getJSONArray("event_groups");
    }

}
