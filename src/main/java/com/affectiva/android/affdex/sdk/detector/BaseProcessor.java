/*
 * Keeps the face engine, its start settings and the detection callbacks for a subclass that feeds
 * it frames. The setters for detector type, mode and face limit must be called before init() and
 * start(), which read them. start() opens an analytics session and zeroes the frame count that
 * stop() reports. Each frame's result goes through processResults(). It first updates the
 * face-present state and its callbacks, then reads the engine's faces for analytics and the image
 * listener.
 */
package com.affectiva.android.affdex.sdk.detector;

import com.affectiva.android.affdex.sdk.Frame;

import java.util.List;

import javax.inject.Inject;

/**
 * Shared part of the processors: holds the face engine and its settings, tells the face listener
 * when a face appears or goes away, and passes each frame's faces to the image listener and to
 * analytics.
 */
abstract class BaseProcessor {
    /**
     * Set by injection, not by the constructor, so it stays null until the subclass's injector has
     * run; start() and stop() both call it.
     */
    @Inject
    FirehoseAgent firehoseAgent;

    private final AssetsHelper assetsHelper;
    private final AffdexFaceJNIWrapper affdexFace;
    private DetectorType detectorType;
    private Detector.FaceDetectorMode faceDetectionMode;
    private int maxNumFaces;
    private Detector.FaceListener faceListener;
    private Detector.ImageListener imageListener;
    /**
     * Whether the previous frame had a face; each new frame is compared with it, so the face
     * listener hears only changes.
     */
    private boolean lastFrameDetectedFace;
    private int processedFrames;

    BaseProcessor(AssetsHelper assetsHelper, AffdexFaceJNIWrapper affdexFace) {
        this.assetsHelper = assetsHelper;
        this.affdexFace = affdexFace;
    }

    void start() {
        lastFrameDetectedFace = false;
        processedFrames = 0;
        firehoseAgent.startSession(affdexFace, detectorType);
    }

    /**
     * Starts the face engine on the installed classifiers with the current mode and face limit.
     */
    void init() {
        affdexFace.init(faceDetectionMode.createParams(assetsHelper.getAssetsDestination("Classifiers"), maxNumFaces));
    }

    void stop() {
        firehoseAgent.stopSession(processedFrames);
    }

    /**
     * Forgets the faces seen so far; a face that was present counts as gone.
     */
    void reset() {
        affdexFace.reset();
        if (lastFrameDetectedFace && faceListener != null) {
            faceListener.onFaceDetectionStopped();
        }
        lastFrameDetectedFace = false;
    }

    abstract float getPercentFaceDetected();

    /**
     * The listener is called only on a change. For frames with faceFound false, true, true, false,
     * it hears "started" at the second frame and "stopped" at the fourth, and nothing else.
     */
    void processFaceDetection(float timestamp, boolean faceFound) {
        if (faceFound != lastFrameDetectedFace && faceListener != null) {
            if (faceFound) {
                faceListener.onFaceDetectionStarted();
            } else {
                faceListener.onFaceDetectionStopped();
            }
        }
        lastFrameDetectedFace = faceFound;
    }

    void processResults(float timestamp, boolean faceFound, Frame frame) {
        processFaceDetection(timestamp, faceFound);

        List<Face> faces = affdexFace.getFaces();
        // Counted before reporting, so the first frame is reported as 1 and stop() sends the
        // total.
        processedFrames++;
        firehoseAgent.frameProcessed(timestamp, processedFrames, faces);
        if (imageListener != null) {
            imageListener.onImageResults(faces, frame, timestamp);
        }
    }

    AffdexFaceJNIWrapper getAffdexFaceObj() {
        return affdexFace;
    }

    boolean getLastFrameDetectedFace() {
        return lastFrameDetectedFace;
    }

    void setDetectorType(DetectorType detectorType) {
        this.detectorType = detectorType;
    }

    void setFaceDetectionMode(Detector.FaceDetectorMode faceDetectionMode) {
        this.faceDetectionMode = faceDetectionMode;
    }

    void setMaxNumFaces(int maxNumFaces) {
        this.maxNumFaces = maxNumFaces;
    }

    void setFaceListener(Detector.FaceListener faceListener) {
        this.faceListener = faceListener;
    }

    void setImageListener(Detector.ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    void setDetectClassifier(Classifiers.Classifier classifier, boolean detect) {
        affdexFace.setDetectClassifier(classifier, detect);
    }

    boolean getDetectClassifier(Classifiers.Classifier classifier) {
        return affdexFace.getDetectClassifier(classifier);
    }
}
