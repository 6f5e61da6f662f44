/*
 * Parses the respondent record from server JSON into read-only fields. The constructor is private,
 * so create is the only way to build one, and the key constants name the JSON fields it reads.
 */
package co.altaro.idinsights.server.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Respondent {
    private static final String ID = "id";
    private static final String CODE = "code";
    private static final String APP_CODE = "app_code";
    private static final String TEST_MODE = "test_mode";
    private static final String ALLOW_WITHOUT = "allow_without_connection";

    private int id;
    private String code;
    private String appCode;
    private boolean testMode;
    private boolean allowWithout;

    private Respondent(int id, String code, String appCode, boolean testMode, boolean allowWithout) {
        this.id = id;
        this.code = code;
        this.appCode = appCode;
        this.testMode = testMode;
        this.allowWithout = allowWithout;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getAppCode() {
        return appCode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isAllowWithout() {
        return allowWithout;
    }

    /**
     * Every key is required and a missing one throws. test_mode and allow_without_connection are
     * true only when they equal 1, so 0 or 2 give false.
     */
    public static Respondent create(JSONObject json) throws JSONException {
        return new Respondent(
                json.getInt(ID),
                json.getString(CODE),
                json.getString(APP_CODE),
                json.getInt(TEST_MODE)==1,
                json.getInt(ALLOW_WITHOUT)==1);
    }

    /**
     * Lists all five fields.
     */
    @Override
    public String toString() {
        return "Respondent{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", appCode='" + appCode + '\'' +
                ", testMode=" + testMode +
                ", allowWithout=" + allowWithout +
                '}';
    }
}
