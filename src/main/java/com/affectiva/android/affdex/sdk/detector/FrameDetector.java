package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;

import com.affectiva.android.affdex.sdk.Frame;

import javax.inject.Inject;

/**
 * Detector for frames the caller supplies with its own timestamps; the work is passed to the
 * injected FrameProcessor.
 */
public class FrameDetector extends Detector {
    @Inject
    FrameProcessor frameProcessor;

    /**
     * Creates a FrameDetector instance.
     * @param context Application Context
     * @param maxNumFaces Maximum number of faces that Affectiva SDK should detect.
     * @param faceMode Face detector mode (LARGE_FACES or SMALL_FACES)
     */
    public FrameDetector(Context context, int maxNumFaces, FaceDetectorMode faceMode) {
        // frameProcessor is never assigned in this class, so it must already be injected when the
        // superclass constructor returns.
        super(context, faceMode, maxNumFaces);
        frameProcessor.setDetectorType(DetectorType.FRAME);
        setProcessor(frameProcessor);
    }

    /**
     * Creates a FrameDetector instance.
     * @param context Application Context
     */
    public FrameDetector(Context context) {
        // Defaults to one face in LARGE_FACES mode. PhotoDetector and VideoFileDetector default to
        // SMALL_FACES.
        this(context, 1, FaceDetectorMode.LARGE_FACES);
    }

    /**
     * Starts the detector. Call before any calls to process().
     */
    @Override
    public void start() {
        super.start();
    }

    /**
     * Stops the detector. Call when you're done processing frames.
     */
    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Provide Frame objects for the detector to process.
     * @param inputFrame Frame to process for facial expressions
     * @param timestamp Timestamp (in seconds).
     * @throws NullPointerException if inputFrame is null
     * @throws IllegalStateException if detector is not running (must call start())
     */
    public void process(Frame inputFrame, float timestamp) {
        // The null check runs first, so a null frame throws NullPointerException even when the
        // detector is stopped.
        if (inputFrame == null) {
            throw new NullPointerException("frame must not be null");
        }

        if(!isRunning()) {
            throw new IllegalStateException("must call start() before process()");
        }

        frameProcessor.pushFrame(inputFrame, timestamp);
    }
}
