/*
 * Supplies the app's user-facing text, looked up by key. defaults() builds a JSONObject with
 * built-in English text for every key and one array of step strings, and Project seeds its shared
 * text object from it. getString and getStringArray first read the key from
 * Project.getInstance().getAppText(). If that lookup throws, they read it from a freshly built
 * defaults() object, and if that also throws they return an empty result. Keys listed by ARRAYS()
 * can only be read as arrays, and all other keys only as strings.
 */
package co.altaro.idinsights.server.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant's string value, not its Java name, is the JSON key that lookups use.
 */
public class AppText {
    // arrays
    public static final String POLAR_HOW_TO_STRINGS = "POLAR_HOW_TO_STRINGS";

    /**
     * Builds a new list on every call. A key whose text is a JSON array must be listed here, or
     * getStringArray returns an empty array for it.
     */
    private static List<String> ARRAYS() {
        List<String> list = new ArrayList<>();
        list.add(POLAR_HOW_TO_STRINGS);
        return list;
    };

    // values
    public static final String CONTINUE_BUTTON = "CONTINUE_BUTTON";
    public static final String HOW_TO_CONNECT_BUTTON = "HOW_TO_CONNECT_BUTTON";

    public static final String POLAR_STRAP_TITLE = "POLAR_STRAP_TITLE";
    public static final String POLAR_STRAP_START_SCANNING_BUTTON = "POLAR_STRAP_START_SCANNING_BUTTON";
    public static final String POLAR_STRAP_SCANNING_MSG = "POLAR_STRAP_SCANNING_MSG";
    public static final String POLAR_STRAP_START_SCANNING_MSG = "POLAR_STRAP_START_SCANNING_MSG";

    public static final String MUSE_HEADBAND_TITLE = "MUSE_HEADBAND_TITLE";
    public static final String MUSE_HEADBAND_SUBTITLE = "MUSE_HEADBAND_SUBTITLE";
    public static final String MUSE_HEADBAND_EXPLICIT = "MUSE_HEADBAND_EXPLICIT";
    public static final String MUSE_HEADBAND_CONNECT_PAGE_TITLE = "MUSE_HEADBAND_CONNECT_PAGE_TITLE";
    public static final String MUSE_HEADBAND_CONNECT_TITLE = "MUSE_HEADBAND_CONNECT_TITLE";
    public static final String MUSE_HEADBAND_CONNECT_SUBTITLE = "MUSE_HEADBAND_CONNECT_SUBTITLE";
    public static final String MUSE_HEADBAND_CONNECT_LIST = "MUSE_HEADBAND_CONNECT_LIST";
    public static final String MUSE_HEADBAND_CONNECTED = "MUSE_HEADBAND_CONNECTED";
    public static final String MUSE_HEADBAND_FAILURE = "MUSE_HEADBAND_FAILURE";
    public static final String MUSE_BATTERY_LOW_TITLE = "MUSE_BATTERY_LOW_TITLE";
    /**
     * Lookups use the string value shown here as the JSON key, so server-supplied text must carry
     * that exact key.
     */
    public static final String MUSE_BATTERY_LOW_MSG = "MUSE_BATTER_LOW_MSG";

    public static final String MUSE_SIGNAL_QUALITY_TITLE = "MUSE_SIGNAL_QUALITY_TITLE";
    public static final String MUSE_SIGNAL_QUALITY_OK = "MUSE_SIGNAL_QUALITY_OK";
    public static final String MUSE_SIGNAL_QUALITY_NOT_OK = "MUSE_SIGNAL_QUALITY_NOT_OK";

    public static final String PLEASE_WAIT = "PLEASE_WAIT";
    public static final String SESSION_PRODUCT = "SESSION_PRODUCT";
    public static final String SESSION_CONNECTED_DEVICES = "SESSION_CONNECTED_DEVICES";
    public static final String START_PROJECT_BUTTON = "START_PROJECT_BUTTON";
    public static final String START_SESSION_BUTTON = "START_SESSION_BUTTON";
    public static final String THANK_YOU = "THANK_YOU";
    public static final String EXIT_BUTTON = "EXIT_BUTTON";
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String OK = "OK";
    public static final String SUBMIT_BUTTON = "SUBMIT_BUTTON";

    // languages
    public static final String BRAZILIAN = "bra";
    public static final String CROATIAN = "cro";
    public static final String ENGLISH = "eng";
    public static final String GERMAN = "ger";
    public static final String INDONESIAN = "indon";
    public static final String ITALIAN = "ita";
    public static final String JAPANESE = "jap";

    /**
     * Returns a new object on every call, so a caller can modify it without touching other copies.
     * If a put throws, the exception is printed and the partly filled object is returned, so later
     * keys are missing from it.
     */
    public static JSONObject defaults() {
        JSONObject appText = new JSONObject();
        try {
            appText.put(CONTINUE_BUTTON, "Continue");
            appText.put(START_PROJECT_BUTTON, "Start Project");
            appText.put(START_SESSION_BUTTON, "Start Session");
            appText.put(HOW_TO_CONNECT_BUTTON, "How To Connect");

            appText.put(POLAR_STRAP_TITLE, "Connect Polar Strap");
            appText.put(POLAR_STRAP_START_SCANNING_BUTTON, "Scan for devices");
            appText.put(POLAR_STRAP_SCANNING_MSG, "Scanning...");
            // With this empty default, getString returns "" for the key, which a caller cannot
            // tell apart from a failed lookup.
            appText.put(POLAR_STRAP_START_SCANNING_MSG, "");

            appText.put(MUSE_HEADBAND_TITLE, "Muse Headband");
            appText.put(MUSE_HEADBAND_SUBTITLE, "Click on image to connect to Muse Headband");
            appText.put(MUSE_HEADBAND_EXPLICIT, "Without connection");
            appText.put(MUSE_HEADBAND_CONNECT_PAGE_TITLE, "Connect Muse Headband");
            appText.put(MUSE_HEADBAND_CONNECT_TITLE, "Turn your headband On");
            appText.put(MUSE_HEADBAND_CONNECT_SUBTITLE,
                    "Press the power button on the right earpiece of your headband and then wait until the headband connects to this device.");
            appText.put(MUSE_HEADBAND_CONNECT_LIST, "Select headband from list");
            // Holds a positional placeholder for String.format; for example, String.format(text,
            // "X") yields "Headband X connected!".
            appText.put(MUSE_HEADBAND_CONNECTED, "Headband %1$s connected!");
            appText.put(MUSE_HEADBAND_FAILURE, "Something went wrong. Make sure the headband is powered on and the battery is charged, then try again.");
            appText.put(MUSE_BATTERY_LOW_TITLE, "Battery level too low!");
            appText.put(MUSE_BATTERY_LOW_MSG, "Please charge your headband and then return.");

            appText.put(MUSE_SIGNAL_QUALITY_TITLE, "Muse Signal Quality");
            appText.put(MUSE_SIGNAL_QUALITY_OK, "Signal Quality OK");
            appText.put(MUSE_SIGNAL_QUALITY_NOT_OK, "Adjust headband until all four lights are blinking.");

            appText.put(PLEASE_WAIT, "Please wait...");
            appText.put(SESSION_PRODUCT, "Product: ");
            appText.put(SESSION_CONNECTED_DEVICES, "Connected devices:");

            appText.put(THANK_YOU, "Thank you for participating in IDInsights project.");
            appText.put(EXIT_BUTTON, "Exit");

            appText.put(YES, "Yes");
            appText.put(NO, "No");
            appText.put(OK, "Ok");
            appText.put(SUBMIT_BUTTON, "Submit");

            // Ordered steps: getStringArray returns these four entries in this order when the
            // defaults are used.
            JSONArray polarHowTo = new JSONArray();
            polarHowTo.put("Moisten the electrode areas of the strap as shown on image.");
            polarHowTo.put("Attach the connector to the strap. (If not already attached)");
            polarHowTo.put("Adjust the strap length to fit tightly but comfortably.");
            polarHowTo.put("Tie the strap around your chest, just below the chest muscles and attach the hook to the other end of the strap. Final setup should look like in the image.");
            appText.put(POLAR_HOW_TO_STRINGS, polarHowTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appText;
    }

    /**
     * Does a linear search over the list that ARRAYS() rebuilds on every call.
     */
    private static boolean isArray(String name) {
        return ARRAYS().contains(name);
    }

    public static String getString(String name) {
        // Array keys are refused rather than read as strings, so getString(POLAR_HOW_TO_STRINGS)
        // always returns "".
        if (isArray(name))
            return "";
        try {
            return Project.getInstance().getAppText().getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // Builds a whole new defaults object to read a single key, on every fallback.
                return defaults().getString(name);
            } catch (JSONException e1) {
                e1.printStackTrace();
                // The key failed in both sources, so the empty string is returned instead of an
                // exception.
                return "";
            }
        }
    }

    public static String[] getStringArray(String name) {
        // A non-array key yields an empty array, not an exception.
        if (!isArray(name))
            return new String[0];
        try {
            JSONArray jsonArray = Project.getInstance().getAppText().getJSONArray(name);
            // If any element read fails, the whole lookup moves to the defaults path and the
            // entries already copied are dropped.
            String[] array = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                array[i] = jsonArray.getString(i);
            }

            return array;
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                JSONArray jsonArray = defaults().getJSONArray(name);
                String[] array = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    array[i] = jsonArray.getString(i);
                }
                return array;
            } catch (JSONException e1) {
                e1.printStackTrace();
                // Both sources failed, so an empty array is returned.
                return new String[0];
            }
        }
    }
}
