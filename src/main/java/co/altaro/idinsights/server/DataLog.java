/*
 * Records sensor samples and survey event boundaries for one session, writing them through a
 * MyFile instance. A single instance is built by init from a Project and then fetched with
 * getInstance, so init must run first. Callers open the writers with setWriters and then toggle
 * sending and calibration. While sending, each sample callback writes to a calibration writer if
 * calibration is on, and otherwise to a raw writer, tagging each raw line with a running counter,
 * timestamp and the current event id. startEvent and endEvent copy those counters so each entry in
 * eventLog records which raw lines it covers, and flush writes the log out; test mode suppresses
 * all file output.
 */
package co.altaro.idinsights.server;

import android.util.Log;

import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLog {

    /**
     * Set once by init; later init calls, even with another project, keep this instance.
     */
    private static DataLog mInstance;

    /**
     * Holds the per-session writers; built from the project id and offline flag.
     */
    private MyFile myFile;

    private int museCounter = 0;
    private int polarCounter = 0;
    private int affecCounter = 0;

    /**
     * Id of the last started event, stamped on raw lines; 0 before any event, and unchanged by
     * endEvent until the next startEvent.
     */
    private int eventId = 0;

    /**
     * eventLog holds finished events; current holds the event begun by startEvent and not yet
     * ended, or null.
     */
    private JSONArray eventLog;
    private JSONObject current;

    /**
     * sending gates all sample writing; calibration starts true, so samples go to calibration
     * writers until setCalibration(false); testMode turns off every file write.
     */
    private boolean sending = false, calibration = true, testMode = false;

    // Devices'n'data-readers
    private boolean museEnabled = false;
    /**
     * Per-stream switches from project attributes, each false when the attribute is absent.
     */
    private boolean polarEnabled = false;
    private boolean facialCodingEnabled = false;

    /**
     * Reads the switches and test mode once; later changes to the project are not seen here.
     */
    private DataLog(Project project) {
        myFile = new MyFile(project.getId(), project.isOffline());
        eventLog = new JSONArray();
        museEnabled = project.getBooleanAttr("MUSE_ENABLED", false);
        polarEnabled = project.getBooleanAttr("POLAR_ENABLED", false);
        facialCodingEnabled = project.getBooleanAttr("FACIAL_CODING_ENABLED", false);
        testMode = project.getRespondent().isTestMode();
    }

    /**
     * Only the first call creates the instance; later calls are ignored.
     */
    public static void init(Project project) {
        if (mInstance == null)
            mInstance = new DataLog(project);
    }

    /**
     * Throws RuntimeException if init has not been called yet.
     */
    public static synchronized DataLog getInstance() {
        if (mInstance == null)
            throw new RuntimeException("DataLog not initialized");
        return mInstance;
    }

    /**
     * Skipped in test mode; every sample callback and event method also checks testMode, so none
     * of them touches writers that were never opened.
     */
    public void setWriters(int sessionId) throws IOException {
        if (!testMode)
            myFile.setWriters(sessionId);
    }

    /**
     * Reloads a saved session's event list so new events are appended after it. The file is
     * located through Project.getInstance, not the project given to init. If the file is missing
     * or reading or parsing fails, the error is logged and eventLog stays as it was.
     */
    public void continueSession(int sessionId) {
        File file = MyFile.getEventsFile(sessionId, Project.getInstance().isOffline());
        if (!file.exists()) {
            Log.d("mira", "FILE DOES NOT EXIST!");
        } else {
            try {
                FileInputStream fIn = new FileInputStream(file);
                BufferedReader myReader = new BufferedReader(
                        new InputStreamReader(fIn));
                String aDataRow = "";
                StringBuilder aBuffer = new StringBuilder();
                // Rows are joined without their line breaks, which JSON parsing does not need.
                while ((aDataRow = myReader.readLine()) != null) {
                    aBuffer.append(aDataRow);
                }
                myReader.close();
                String json = aBuffer.toString();
                Log.d("mira", "EVENTS = ");
                Log.d("mira", json);
                // Replaces the in-memory log rather than merging with it.
                eventLog = new JSONArray(json);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("mira", "FILENOTFOUNDEX= " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("mira", "IOEXCEPTION = " + e.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("mira", "JSONEXCEPTION=" + e.toString());
            }
        }
    }

    /**
     * Writes nothing unless the muse stream is enabled, test mode is off and sending is on.
     */
    public void onMuse(double eeg1, double eeg2,
                          double eeg3, double eeg4, long localTimeStamp) {
        if (museEnabled && !testMode) {
            if (sending) {
                if (calibration) {
                    // Write calibration data to file
                    try {
                        // Calibration lines hold only the four values, space-separated, with no
                        // counter, timestamp or event id.
                        myFile.getMuseCalibWriter().append(String.valueOf(eeg1)).append(" ")
                                .append(String.valueOf(eeg2)).append(" ")
                                .append(String.valueOf(eeg3)).append(" ")
                                .append(String.valueOf(eeg4)).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Write data in to file
                    museCounter++;

                    try {
                        // The counter is incremented before writing, so the first raw line is 1.
                        // Line layout: counter, timestamp, eventId, then eeg1 to eeg4.
                        myFile.getMuseRawWriter().append(String.valueOf(museCounter)).append(" ")
                                .append(String.valueOf(localTimeStamp)).append(" ")
                                .append(String.valueOf(eventId)).append(" ")
                                .append(String.valueOf(eeg1)).append(" ")
                                .append(String.valueOf(eeg2)).append(" ")
                                .append(String.valueOf(eeg3)).append(" ")
                                .append(String.valueOf(eeg4)).append("\n");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void onPolar(int hr, float rrInterval, long localTimeStamp) {
        if (polarEnabled && !testMode) {
            if (sending) {
                if (calibration) {
                    try {
                        // Calibration line: hr and rrInterval only.
                        myFile.getPolarCalibWriter().append(String.valueOf(hr)).append(" ")
                                .append(String.valueOf(rrInterval)).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    polarCounter++;
                    try {
                        // Line layout: counter, timestamp, eventId, hr, rrInterval.
                        myFile.getPolarRawWriter().append(String.valueOf(polarCounter)).append(" ")
                                .append(String.valueOf(localTimeStamp)).append(" ")
                                .append(String.valueOf(eventId)).append(" ")
                                .append(String.valueOf(hr)).append(" ")
                                .append(String.valueOf(rrInterval)).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void onFC(double joy, double anger, double surprise, double disgust, double engagement, long localTimeStamp) {
        if (facialCodingEnabled && !testMode) {
            if (sending) {
                if (calibration) {
                    try {
                        // Calibration line: the five scores only.
                        myFile.getAffecCalibWriter().append(String.valueOf(joy)).append(" ")
                                .append(String.valueOf(anger)).append(" ")
                                .append(String.valueOf(surprise)).append(" ")
                                .append(String.valueOf(disgust)).append(" ")
                                .append(String.valueOf(engagement)).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Write data in to AFFEC raw
                    affecCounter++;
                    try {
                        // Line layout: counter, timestamp, eventId, then joy, anger, surprise,
                        // disgust, engagement.
                        myFile.getAffecRawWriter().append(String.valueOf(affecCounter)).append(" ")
                                .append(String.valueOf(localTimeStamp)).append(" ")
                                .append(String.valueOf(eventId)).append(" ")
                                .append(String.valueOf(joy)).append(" ")
                                .append(String.valueOf(anger)).append(" ")
                                .append(String.valueOf(surprise)).append(" ")
                                .append(String.valueOf(disgust)).append(" ")
                                .append(String.valueOf(engagement)).append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Gates all three sample callbacks; event start and end are recorded whether or not sending is
     * on.
     */
    public void setSending(boolean b) {
        sending = b;
    }

    /**
     * While true, samples go to calibration writers and the raw counters do not advance.
     */
    public void setCalibration(boolean b) {
        calibration = b;
    }

    /**
     * Starts a new current event and makes its id the one stamped on raw lines. A current event
     * that was never ended is discarded.
     */
    public void startEvent(Event event, long localTimeStamp) {
        if (!testMode) {
            this.eventId = event.getId();

            current = new JSONObject();
            try {
                current.put("event_id", event.getId());
                current.put("event_type", event.getType());
                current.put("event_type_special", event.getSpecial());
                // The boolean is stored as 1 or 0.
                current.put("is_question_after", event.isQuestionAfter() ? 1 : 0);

                JSONObject start = new JSONObject();
                start.put("timestamp", localTimeStamp);
                start.put("muse_index", museCounter);
                start.put("polar_index", polarCounter);
                // The facial-coding counter is stored under affec_counter, not an _index key like
                // the other two; readers must use these exact keys.
                start.put("affec_counter", affecCounter);

                current.put("start", start);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finishes current only if its event_id matches the given event; any other call is ignored.
     * The given array is stored under values.
     */
    public void endEvent(Event event, long localTimeStamp, JSONArray array) {
        if (!testMode) {
            try {
                if (current != null && current.getInt("event_id") == event.getId()) {
                    JSONObject end = new JSONObject();
                    end.put("timestamp", localTimeStamp);
                    end.put("muse_index", museCounter);
                    end.put("polar_index", polarCounter);
                    end.put("affec_counter", affecCounter);

                    current.put("end", end);
                    current.put("values", array);
                    eventLog.put(current);

                    // Clearing current makes a repeated endEvent for the same event a no-op, so an
                    // event is never appended twice.
                    current = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void flush() {
        if (!testMode) {
            try {
                // Writes the whole log as a single JSON array string, including events restored by
                // continueSession, and then flushes the writers.
                myFile.getEventsWriter().append(eventLog.toString());
                myFile.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("mira", e.toString());
            }
        }
    }
}
