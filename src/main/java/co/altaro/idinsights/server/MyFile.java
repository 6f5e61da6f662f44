/*
 * Manages the per-session sensor and event files on external storage and uploads them to the
 * server. The constructor chooses the online or offline directory tree and creates the four stream
 * directories. setWriters opens one writer per local file for a session, callers write through the
 * getters, and flush closes them all. sendData then gathers the non-empty files into one multipart
 * POST, or calls onEmpty if none have content. Every instance path depends on the sessionId field,
 * and static helpers build video paths under idi/video.
 */
package co.altaro.idinsights.server;

import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class MyFile {

    /**
     * Paths below are relative to ENV, and offline sessions use a separate idi/offline tree, so
     * online and offline files for the same session id never share a directory.
     */
    private static final String MUSE_DIR = "idi/muse";
    private static final String POLAR_DIR = "idi/polar";
    private static final String AFFEC_DIR = "idi/affec";
    private static final String EVENT_DIR = "idi/events";
    private static final String VIDEO_DIR = "idi/video";

    private static final String MUSE_OFFLINE_DIR = "idi/offline/muse";
    private static final String POLAR_OFFLINE_DIR = "idi/offline/polar";
    private static final String AFFEC_OFFLINE_DIR = "idi/offline/affec";
    private static final String EVENT_OFFLINE_DIR = "idi/offline/events";

    /**
     * These server-side folder and file names are sent with each upload. Unlike the local names,
     * they carry no session id.
     */
    private static final String SERVER_EEG_FOLDER = "EEG";
    private static final String SERVER_ECG_FOLDER = "ECG";
    private static final String SERVER_FC_FOLDER = "FACIAL_CODING";
    private static final String SERVER_EVENTS_FOLDER = "EVENTS";

    private static final String SERVER_CALIBRATION_FILE = "calibration.txt";
    private static final String SERVER_RAW_FILE = "raw.txt";
    private static final String SERVER_EVENTS_FILE = "events.txt";

    /**
     * Resolved once when the class loads and shared by every instance and static helper.
     */
    private static final File ENV = Environment.getExternalStorageDirectory();

    /**
     * Set once by getDirs from isOffline during construction.
     */
    private File muse, polar, affec, events;

    private FileWriter museRawWriter, museCalibWriter;
    private FileWriter polarRawWriter, polarCalibWriter;
    private FileWriter affecRawWriter, affecCalibWriter;

    private FileWriter eventsWriter;

    /**
     * Every local filename is built from this field. Changing it through setSessionId redirects
     * the path getters and sendData, but not writers that are already open.
     */
    private int sessionId;
    private int projectId;
    private boolean isOffline;

    public MyFile(int projectId, boolean isOffline) {
        this.projectId = projectId;
        this.isOffline = isOffline;
        getDirs();
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Opens writers for the session's files, creating any that are absent. The six sensor writers
     * append, so reopening with the same id adds to existing data. The events writer truncates, so
     * the events file holds only what is written after this call. If one open throws, the writers
     * opened before it stay assigned and the rest keep their old values.
     */
    public void setWriters(int sessionId) throws IOException {
        setSessionId(sessionId);

        museCalibWriter = new FileWriter(getMuseCalibration(), true);
        museRawWriter = new FileWriter(getMuseRaw(), true);

        polarCalibWriter = new FileWriter(getPolarCalibration(), true);
        polarRawWriter = new FileWriter(getPolarRaw(), true);

        affecCalibWriter = new FileWriter(getAffecCalibration(), true);
        affecRawWriter = new FileWriter(getAffecRaw(), true);

        eventsWriter = new FileWriter(getEvents(), false);
    }

    /**
     * Must follow setWriters, because the fields are null until then. Afterwards every writer
     * returned by the getters is closed, so setWriters has to run again before any more writing.
     * The first IOException stops the sequence and leaves the later writers open.
     */
    public void flush() throws IOException {
        museRawWriter.flush();
        museCalibWriter.flush();
        museRawWriter.close();
        museCalibWriter.close();

        polarRawWriter.flush();
        polarCalibWriter.flush();
        polarRawWriter.close();
        polarCalibWriter.close();

        affecRawWriter.flush();
        affecCalibWriter.flush();
        affecRawWriter.close();
        affecCalibWriter.close();

        eventsWriter.flush();
        eventsWriter.close();

    }

    /**
     * Builds three parallel lists in which index i of each describes one upload: the server
     * folder, the local file and the server filename. Local paths come from the sessionId field,
     * while the argument is only sent as session_id. Muse and polar are sent only when both their
     * calibration and raw files are non-empty, whereas affec calibration and affec raw are checked
     * separately. A missing file has length 0 and is skipped.
     */
    public void sendData(int sessionId, AsyncHttpResponseHandler rh, OnEmptyHandler onEmptyHandler) {
        try {

            ArrayList<File> arrayFiles = new ArrayList<>();
            ArrayList<String> arrayFolders = new ArrayList<>();
            ArrayList<String> arrayFilenames = new ArrayList<>();

            // Example: muse has both files, polar raw is empty, affec has only raw and events has
            // content. Then folders are [EEG, EEG, FACIAL_CODING, EVENTS] and filenames are
            // [calibration.txt, raw.txt, raw.txt, events.txt].
            if (getMuseCalibration().length() > 0 && getMuseRaw().length() > 0) {
                arrayFolders.add(SERVER_EEG_FOLDER);
                arrayFiles.add(getMuseCalibration());
                arrayFilenames.add(SERVER_CALIBRATION_FILE);
                arrayFolders.add(SERVER_EEG_FOLDER);
                arrayFiles.add(getMuseRaw());
                arrayFilenames.add(SERVER_RAW_FILE);
            }

            if (getPolarRaw().length() > 0 && getPolarCalibration().length() > 0) {
                arrayFolders.add(SERVER_ECG_FOLDER);
                arrayFiles.add(getPolarCalibration());
                arrayFilenames.add(SERVER_CALIBRATION_FILE);
                arrayFolders.add(SERVER_ECG_FOLDER);
                arrayFiles.add(getPolarRaw());
                arrayFilenames.add(SERVER_RAW_FILE);
            }

            if (getAffecCalibration().length() > 0) {
                arrayFolders.add(SERVER_FC_FOLDER);
                arrayFiles.add(getAffecCalibration());
                arrayFilenames.add(SERVER_CALIBRATION_FILE);
            }

            if (getAffecRaw().length() > 0) {
                arrayFolders.add(SERVER_FC_FOLDER);
                arrayFiles.add(getAffecRaw());
                arrayFilenames.add(SERVER_RAW_FILE);
            }

            if (getEvents().length() > 0) {
                arrayFolders.add(SERVER_EVENTS_FOLDER);
                arrayFiles.add(getEvents());
                arrayFilenames.add(SERVER_EVENTS_FILE);
            }

            // With nothing to send, no request is made and rh is never called.
            if (arrayFolders.size() == 0) {
                onEmptyHandler.onEmpty();
            } else {

                // The arrays keep list order so the server can pair folders[i], filenames[i] and
                // files[i].
                String[] folders = new String[arrayFolders.size()];
                arrayFolders.toArray(folders);

                String[] filenames = new String[arrayFilenames.size()];
                arrayFilenames.toArray(filenames);

                File[] files = new File[arrayFiles.size()];
                arrayFiles.toArray(files);

                RequestParams params = new RequestParams();
                params.put("project_id", projectId);
                params.put("session_id", sessionId);
                params.put("folders", folders);
                params.put("filenames", filenames);
                // Attaching files can throw FileNotFoundException. The catch below only prints it,
                // so neither rh nor onEmpty is called in that case.
                params.put("raw_files[]", files);

                // The post is asynchronous and its outcome reaches the caller only through rh.
                AsyncHttpClient client = new AsyncHttpClient();
                client.post(MyUrl.UPLOAD_FILES, params, rh);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current sessionId field both for the request parameter and for the local file
     * paths.
     */
    public void sendData(AsyncHttpResponseHandler rh, OnEmptyHandler onEmptyHandler) {
        sendData(sessionId, rh, onEmptyHandler);
    }

    private void getDirs() {

        muse = getMuseDir(isOffline);
        createDir(muse);
        polar = getPolarDir(isOffline);
        createDir(polar);
        affec = getAffecDir(isOffline);
        createDir(affec);
        events = getEventsDir(isOffline);
        createDir(events);
    }

    private static void createDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }

    }

    /**
     * Local names take the form raw_<id>.txt and calibration_<id>.txt in each stream directory.
     * For example, session 42 maps to idi/muse/raw_42.txt.
     */
    private File getMuseRaw() {
        return new File(muse, getRaw());
    }

    private File getMuseCalibration() {
        return new File(muse, getCalibration());
    }

    private File getPolarRaw() {
        return new File(polar, getRaw());
    }

    private File getPolarCalibration() {
        return new File(polar, getCalibration());
    }

    private File getAffecRaw() {
        return new File(affec, getRaw());
    }

    private File getAffecCalibration() {
        return new File(affec, getCalibration());
    }

    /**
     * Resolves to the same path as getEventsFile(sessionId, isOffline), for example
     * idi/events/42.txt.
     */
    private File getEvents() {
        return new File(events, sessionId + ".txt");
    }

    private String getRaw() {
        return "raw_" + sessionId + ".txt";
    }

    private String getCalibration() {
        return "calibration_" + sessionId + ".txt";
    }

    public FileWriter getMuseCalibWriter() {
        return museCalibWriter;
    }

    public FileWriter getMuseRawWriter() {
        return museRawWriter;
    }

    public FileWriter getPolarCalibWriter() {
        return polarCalibWriter;
    }

    public FileWriter getPolarRawWriter() {
        return polarRawWriter;
    }

    public FileWriter getAffecCalibWriter() {
        return affecCalibWriter;
    }

    public FileWriter getAffecRawWriter() {
        return affecRawWriter;
    }

    public FileWriter getEventsWriter() {
        return eventsWriter;
    }

    private static File getMuseDir(boolean isOffline) {
        return new File(ENV, isOffline ? MUSE_OFFLINE_DIR : MUSE_DIR);
    }

    private static File getPolarDir(boolean isOffline) {
        return new File(ENV, isOffline ? POLAR_OFFLINE_DIR : POLAR_DIR);
    }

    private static File getAffecDir(boolean isOffline) {
        return new File(ENV, isOffline ? AFFEC_OFFLINE_DIR : AFFEC_DIR);
    }

    private static File getEventsDir(boolean isOffline) {
        return new File(ENV, isOffline ? EVENT_OFFLINE_DIR : EVENT_DIR);
    }

    /**
     * Static form of the events path, usable without an instance. For example, session 7 offline
     * gives idi/offline/events/7.txt.
     */
    public static File getEventsFile(int sessionId, boolean isOffline) {
        return new File(getEventsDir(isOffline), sessionId + ".txt");
    }

    /**
     * Creates idi/video if needed but only returns a path, without creating the file.
     */
    public static File getVideoFile(int respId, int testNo) {
        File file = new File(ENV, VIDEO_DIR);
        createDir(file);
        return new File(file, getVideoFileName(respId, testNo));
    }

    public static String getVideoFileName(int respId, int testNo) {
        // Test number comes first here. For respId 5 and testNo 2 this gives video_2_5.mp4, while
        // the screen capture name below gives capture_5_2.mp4.
        return "video_" + testNo + "_" + respId + ".mp4";
    }

    public static File getScreenCaptureVideoFile(int respId) {
        File file = new File(ENV, VIDEO_DIR);
        createDir(file);
        return new File(file, getScreenCaptureVideoFileName(respId));
    }

    public static File getScreenCaptureVideoFile(int respId, int testNo) {
        File file = new File(ENV, VIDEO_DIR);
        createDir(file);
        return new File(file, getScreenCaptureVideoFileName(respId, testNo));
    }

    public static String getScreenCaptureVideoFileName(int respId) {
        return "capture_" + respId + ".mp4";
    }

    public static String getScreenCaptureVideoFileName(int respId, int testNo) {
        return "capture_" + respId + "_" + testNo + ".mp4";
    }

    public static File getTestVideoFile() {
        File file = new File(ENV, VIDEO_DIR);
        createDir(file);
        return new File(file, "test_mode_video.mp4");
    }

    /**
     * Called by sendData when no candidate file has any content.
     */
    public interface OnEmptyHandler {
        void onEmpty();
    }

}
