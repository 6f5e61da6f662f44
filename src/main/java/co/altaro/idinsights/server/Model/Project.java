/*
 * Holds the state of the running project in one lazily created shared instance: identity,
 * languages, product, respondent, session, devices, events, attributes, breakpoints, the app text
 * object and a free-form attrs object. Callers fill it through setters after getInstance, and
 * other code, such as AppText, reads it back through the same instance. The typed attribute
 * getters return the caller's default until setAttrs has supplied an object. hasBiometrics
 * combines three of those flags.
 */
package co.altaro.idinsights.server.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Project {
    public static boolean DEBUG = false;

    private static Project mInstance = null;

    private JSONObject attrs;
    private boolean offline = false;
    private int id = 0;
    private String appCode = "";
    private String name = "";
    private String description = "";
    private List<Language> languages = new ArrayList<>();
    private Product product;
    private Respondent respondent;
    private int sessionId = 0;
    private List<Device> devices = new ArrayList<>();
    private JSONObject appText;
    /**
     * Starting language code, kept until setLanguageCode changes it.
     */
    private String languageCode = "def";
    private List<Event> events = new ArrayList<>();
    private List<Attribute> attributes = new ArrayList<>();
    private List<Breakpoint> breakpoints = new ArrayList<>();
    private boolean continueSession = false;

    private Project() {

    }

    /**
     * Only creation is synchronized, so concurrent first calls still get one instance, while the
     * setters and getters take no lock. The first call seeds product with Product.def() and
     * appText with AppText.defaults().
     */
    public synchronized static Project getInstance() {
        if (mInstance == null) {
            mInstance = new Project();
            mInstance.product = Product.def();
            mInstance.appText = AppText.defaults();
        }
        return mInstance;
    }

    public void setAttrs (JSONObject attrs) {
        this.attrs = attrs;
    }

    public JSONObject getAttrs () {
        return attrs;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Appends to whatever list is current, including one handed in through setDevices, so that
     * list must accept additions.
     */
    public void addDevice(Device device) {
        devices.add(device);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Respondent getRespondent() {
        return respondent;
    }

    public void setRespondent(Respondent respondent) {
        this.respondent = respondent;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the live list, not a copy, so changes made by one caller are seen by every user of
     * the shared instance.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<Breakpoint> getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(List<Breakpoint> breakpoints) {
        this.breakpoints = breakpoints;
    }

    public boolean isContinueSession() {
        return continueSession;
    }

    public void setContinueSession(boolean continueSession) {
        this.continueSession = continueSession;
    }

    public JSONObject getAppText() {
        return appText;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public boolean getBooleanAttr(String name, boolean _default) {
        // When attrs is null, before setAttrs or after setting null, every typed getter returns
        // the default.
        if (attrs==null)
            return _default;
        if (attrs.has(name)) {
            try {
                // Values above zero count as true, so 2 gives true while 0 or -1 give false.
                return attrs.getInt(name) > 0;
            } catch (JSONException e) {
                e.printStackTrace();
                return _default;
            }
        } else {
            return _default;
        }
    }

    public int getIntAttr(String name, int _default) {
        if (attrs==null)
            return _default;
        if (attrs.has(name)) {
            try {
                return attrs.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
                return _default;
            }
        } else {
            return _default;
        }
    }

    public String getStringAttr(String name, String _default) {
        if (attrs==null)
            return _default;
        if (attrs.has(name)) {
            try {
                return attrs.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
                return _default;
            }
        } else {
            return _default;
        }
    }

    /**
     * True when any of MUSE_ENABLED, POLAR_ENABLED or FACIAL_CODING_ENABLED is a positive integer
     * in attrs; when attrs is unset, all three default to false.
     */
    public boolean hasBiometrics() {
        return getBooleanAttr("MUSE_ENABLED", false) ||
                getBooleanAttr("POLAR_ENABLED", false) ||
                getBooleanAttr("FACIAL_CODING_ENABLED", false);
    }
}
