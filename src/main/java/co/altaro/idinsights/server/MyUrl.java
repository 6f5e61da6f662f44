package co.altaro.idinsights.server;

/**
 * Holds the server endpoint URLs, all derived from one host string. Every constant is computed
 * when the class first loads, so the host property must be set before MyUrl is first used.
 */
public class MyUrl {

    // The server's address; the system property idinsights.host points the app at another server.
    private static final String HOST = System.getProperty("idinsights.host", "https://server.example");
    private static final String STORAGE = HOST + "/storage/";

    public static final String PING = HOST + "/api/ping";

    public static final String LOGIN = HOST + "/api/credentials";
    public static final String LOGIN_NEW = HOST + "/api/credentials_new";

    public static final String APP = HOST + "/api/load_app";
    public static final String APP_NEW = HOST + "/api/load_app_new";

    public static final String OFFLINE_APP = HOST + "/api/offline_load_app";
    public static final String OFFLINE_REQUEST_RESPONDENTS = HOST + "/api/offline_request_respondents";

    public static final String ATTRIBUTES = HOST + "/api/post_attributes";
    public static final String ATTRIBUTES_MULTIPLE = HOST + "/api/post_attributes_multiple";

    public static final String GET_SESSION = HOST + "/api/start_session";
    public static final String END_SESSION = HOST + "/api/end_session";

    public static final String EVENT = HOST + "/api/upload_events";
    public static final String DATA = HOST + "/api/upload_file";
    public static final String UPLOAD_FILES = HOST + "/api/upload_files";

    public static final String UPLOAD_VIDEO = HOST + "/api/upload_video_from_app";
    public static final String UPLOAD_IMAGE = HOST + "/api/upload_image_from_app";

    /**
     * Prefixes a server-relative path with the storage root. For example, "img/a.png" becomes HOST
     * + "/storage/img/a.png".
     */
    public static String mediaUrl(String path) {
        return STORAGE + path;
    }

}
