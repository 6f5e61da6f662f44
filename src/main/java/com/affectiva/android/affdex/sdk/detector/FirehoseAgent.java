/*
 * Records detector sessions as JSON events and sends them to an Amazon Kinesis Firehose stream.
 * startSession must be called first: it sets the session id, the native wrapper and the detector
 * type that every later call reads. On the first processed frame a start event lists the active
 * classifiers and device details. While the agent is enabled, each frame adds one event per face,
 * and a flush to the service runs in the background every hundredth frame. stopSession writes a
 * closing event only if the session ever wrote a start event.
 */
package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
class FirehoseAgent {
    /**
     * Every record, whatever its event type, is saved under this single stream name.
     */
    private static final String AWS_FH_STREAM = "affectivaDataEventsProd";
    private static final String LOG_TAG = "affdex";

    /**
     * The identity pool and region build the credentials provider, and the same region is given to
     * the recorder.
     */
    private static final String AWS_MA_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    private static final Regions AWS_REGION = Regions.US_EAST_1;

    /**
     * Keeps saved records on disk under the app cache directory until submitRecords sends them.
     */
    private final KinesisFirehoseRecorder firehoseRecorder;
    private final Context cntx;

    /**
     * Wall-clock seconds taken when startSession runs, not when the first frame arrives.
     */
    private double sessionStartTime;
    private UUID sessionId;
    private AffdexFaceJNIWrapper affdexFaceJNIWrapper;
    private DetectorType detectorType;

    /**
     * Read only for the FRAME detector type, so that its frame times count from the session's
     * first frame.
     */
    private float firstFrameTimestamp;
    /**
     * Stays true until the first frame of a session, so the start event is written once and a
     * session with no frames writes no stop event.
     */
    private boolean isEmptySession;
    /**
     * Starts false, so frame events are skipped until enable() is called; start and stop events do
     * not check this flag.
     */
    private boolean enabled;

    @Inject
    FirehoseAgent(final Context cntx) {
        if (cntx == null) throw new NullPointerException("null cntx argument provided");

        File cacheDir = cntx.getCacheDir();
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                cntx,
                AWS_MA_POOL_ID, // Identity Pool ID
                AWS_REGION// Region
        );

        this.cntx = cntx;

        firehoseRecorder = new KinesisFirehoseRecorder(
                cacheDir,
                AWS_REGION,
                credentialsProvider);
    }

    /**
     * A fresh random id ties all of this session's events together, and resetting isEmptySession
     * makes the next frame write a new start event.
     */
    void startSession(final AffdexFaceJNIWrapper affdexFaceJNIWrapper, final DetectorType detectorType) {
        this.sessionId = UUID.randomUUID();
        this.affdexFaceJNIWrapper = affdexFaceJNIWrapper;
        this.detectorType = detectorType;
        this.isEmptySession = true;
        this.sessionStartTime = getCurrentTime();
    }

    /**
     * Keeps only the classifiers the native wrapper has switched on, in input order, and asks each
     * one for its id in static or streaming form.
     */
    private String[] getClassifiersId(final Classifiers.Classifier[] classifiers, AffdexFaceJNIWrapper affdexFaceJNIWrapper) {
        final ArrayList<String> selectedClassifiers = new ArrayList<>();
        for (final Classifiers.Classifier classifier : classifiers)
            if (affdexFaceJNIWrapper.getDetectClassifier(classifier))
                selectedClassifiers.add(classifier.getId(affdexFaceJNIWrapper.isStatic()));

        return selectedClassifiers.toArray(new String[selectedClassifiers.size()]);
    }

    /**
     * frameCount comes from the caller; this method does not count frames itself.
     */
    void stopSession(final int frameCount) {
        if (!isEmptySession) saveEvent(new StopEvent(sessionId, getCurrentTime(), frameCount));
    }

    void frameProcessed(float frameTimestamp, int processedFramesCount, List<Face> faces) {
        // The first frame's timestamp is saved before any frame event is built, because
        // getFrameTimestamp subtracts it for the FRAME type.
        if (isEmptySession) {
            firstFrameTimestamp = frameTimestamp;
            saveEvent(new StartEvent(
                    sessionId,
                    sessionStartTime,
                    getClassifiersId(
                            new Classifiers.Classifier[]{
                                    Classifiers.Appearance.GENDER,
                                    Classifiers.Appearance.GLASSES,
                                    Classifiers.Appearance.AGE,
                                    Classifiers.Appearance.ETHNICITY
                            },
                            affdexFaceJNIWrapper),
                    getClassifiersId(Classifiers.Emotions.values(), affdexFaceJNIWrapper),
                    getClassifiersId(Classifiers.Expressions.values(), affdexFaceJNIWrapper),
                    getClassifiersId(Classifiers.Measurements.values(), affdexFaceJNIWrapper),
                    getFrameType(),
                    cntx));
            isEmptySession = false;
        }

        if (enabled) {
            // A frame with no faces still writes one event without face fields, so the frame shows
            // up in the stream.
            if (faces.size() == 0) {
                saveEvent(new FrameEvent(sessionId, affdexFaceJNIWrapper, getFrameTimestamp(frameTimestamp), null));
            }

            for (Face face : faces)
                saveEvent(new FrameEvent(sessionId, affdexFaceJNIWrapper, getFrameTimestamp(frameTimestamp), face));

            // Submits at frames 100, 200 and so on; a count of 0 never triggers, even though 0 %
            // 100 is 0.
            if (processedFramesCount % 100 == 0 && processedFramesCount != 0) submitRecords();
        }
    }

    /**
     * Each event is a JSON object that already holds time, event name and session id, and toString
     * ends it with a newline so saved records are newline-separated.
     */
    abstract static class Event extends JSONObject {
        Event(final String eventName, final UUID sessionId, final double time) {
            try {
                this.put("time", time);
                this.put("event", eventName);
                this.put("sessionId", sessionId.toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        JSONObject putStrings(final String key, final String[] stringValues) throws JSONException {
            final JSONArray array = new JSONArray();

            for (final String stringValue : stringValues) array.put(stringValue);

            return this.put(key, array);
        }

        /**
         * stringValues[i] is matched to classifiers[i] by position, so both arrays must list
         * classifiers in the same order. When no classifier is enabled, the key is left out and
         * null is returned.
         */
        JSONObject putClassifierStrings(String key, Classifiers.Classifier[] classifiers, AffdexFaceJNIWrapper affdexFaceJNIWrapper, final String[] stringValues) throws JSONException {
            JSONArray array = new JSONArray();

            for (int i = 0; i < stringValues.length; i++) {
                if (affdexFaceJNIWrapper.getDetectClassifier(classifiers[i])) {
                    array.put(stringValues[i]);
                }
            }

            if (array.length() != 0) return this.put(key, array);
            return null;
        }

        /**
         * Scores are matched to classifiers by index, as the score arrays are indexed by
         * Classifiers ordinals. With rounding, Math.round turns a score of 42.6 into 43. An empty
         * result leaves the key out and returns null.
         */
        JSONObject putClassifierScores(String key, Classifiers.Classifier[] classifiers, AffdexFaceJNIWrapper affdexFaceJNIWrapper, final float[] scores, boolean shouldRound) throws JSONException {
            JSONArray array = new JSONArray();

            for (int i = 0; i < scores.length; i++) {
                if (affdexFaceJNIWrapper.getDetectClassifier(classifiers[i])) {
                    if (shouldRound) array.put(Math.round(scores[i]));
                    else array.put(scores[i]);
                }
            }

            if (array.length() != 0) return this.put(key, array);
            return null;
        }

        @Override
        public String toString() {
            return super.toString() + "\n";
        }
    }

    static class FrameEvent extends Event {
        FrameEvent(final UUID sessionId, AffdexFaceJNIWrapper affdexFaceJNIWrapper, float frameTimestamp, Face face) {
            super("frame", sessionId, frameTimestamp);
            try {
                // Writes the frame timestamp again under the same time key, replacing the value
                // the superclass stored.
                this.put("time", (double) frameTimestamp);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            if (face != null) {
                try {
                    this.put("fi", face.getId());
                    this.putClassifierStrings("app", Classifiers.Appearance.values(), affdexFaceJNIWrapper, new String[]{
                            face.appearance.getGender().name(),
                            face.appearance.getGlasses().name(),
                            face.appearance.getAge().name(),
                            face.appearance.getEthnicity().name()
                    });
                    // Emotion and expression scores are sent as whole numbers.
                    this.putClassifierScores("emo", Classifiers.Emotions.values(), affdexFaceJNIWrapper, face.emotions.scores, true);
                    this.putClassifierScores("exp", Classifiers.Expressions.values(), affdexFaceJNIWrapper, face.expressions.scores, true);
                    // Orientation and distance measurements keep their fractions because
                    // shouldRound is false.
                    this.putClassifierScores("ori", Classifiers.Measurements.values(), affdexFaceJNIWrapper, face.measurements.scores, false);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    static class StartEvent extends Event {
        StartEvent(final UUID sessionId, final double time,
                   final String[] appearances,
                   final String[] emotions,
                   final String[] expressions,
                   final String[] orientations,
                   final String detectorType,
                   final Context cntx) {
            super("start", sessionId, time);
            try {
                putStrings("appearance", appearances);
                putStrings("emotions", emotions);
                putStrings("expressions", expressions);
                putStrings("orientation", orientations);
                this.put("make", Build.MANUFACTURER);
                this.put("model", Build.MODEL);
                this.put("detector", detectorType);
                this.put("platform", "android");
                this.put("sdk", "android");
                this.put("sdkVersion", "3.2");
                // If the label resource or the package info cannot be read, the catch below stops
                // the remaining puts, but fields already written stay in the event.
                this.put("appName", cntx.getString(cntx.getApplicationInfo().labelRes));
                this.put("appVersion", cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    static class StopEvent extends Event {
        StopEvent(final UUID sessionId, final double time, final int frameCount) {
            super("stop", sessionId, time);
            try {
                this.put("count", frameCount);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    void saveEvent(Event event) {
        // Only saves the record to local storage; nothing goes over the network until
        // submitRecords.
        firehoseRecorder.saveRecord(event.toString(), AWS_FH_STREAM);
    }

    void submitRecords() {
        // Runs the upload off the calling thread, so frameProcessed does not wait on the network.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                try {
                    firehoseRecorder.submitAllRecords();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "first exception", e);
                    try {
                        // Retries once right away; if that also fails, the records stay stored for
                        // a later submit.
                        firehoseRecorder.submitAllRecords();  // one more try
                    } catch (Exception e2 ) {
                        Log.e(LOG_TAG, "second exception", e2);
                    }
                }
                return null;
            }
        }.execute();
    }

    void disable() {
        enabled = false;
    }

    void enable() {
        enabled = true;
    }

    private double getCurrentTime() {
        // Converts milliseconds to fractional seconds, so 1500 ms becomes 1.5.
        return (double) new Date().getTime() / 1000;
    }

    /**
     * Video-like sources are reported as frame and PHOTO as image; any other type yields an empty
     * string.
     */
    private String getFrameType() {
        String frameType = "";
        switch (detectorType) {
            case CAMERA:
            case VIDEO:
            case FRAME:
                frameType = "frame";
                break;
            case PHOTO:
                frameType = "image";
                break;
            default: break;
        }
        return frameType;
    }

    /**
     * CAMERA and VIDEO pass the timestamp through unchanged. FRAME gives the time since the first
     * frame, so a first frame at 12.0 and a current frame at 12.5 give 0.5. PHOTO and any other
     * type give 0.
     */
    private float getFrameTimestamp(float currentTimestamp) {
        float frameTime = 0;
        switch(detectorType) {
            case CAMERA:
            case VIDEO:
                frameTime = currentTimestamp;
                break;
            case FRAME:
                frameTime = currentTimestamp - firstFrameTimestamp;
                break;
            case PHOTO:
                break;
        }
        return frameTime;
    }
}
