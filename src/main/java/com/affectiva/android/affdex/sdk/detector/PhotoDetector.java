package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;

import com.affectiva.android.affdex.sdk.Frame;

import javax.inject.Inject;

/**
 * Detector for still images. Each process() call handles one image on its own, with no timestamp.
 */
public class PhotoDetector extends Detector {
    @Inject
    ImageProcessor imageProcessor;

    /**
     * Creates a PhotoDetector instance.
     * @param context Application Context
     * @param maxNumFaces Maximum number of faces that Affectiva SDK should detect.
     * @param faceMode Face detector mode (LARGE_FACES or SMALL_FACES)
     */
    public PhotoDetector(Context context, int maxNumFaces, FaceDetectorMode faceMode) {
        // imageProcessor is never assigned here, so it must already be injected when the
        // superclass constructor returns.
        super(context, faceMode, maxNumFaces);
        imageProcessor.setDetectorType(DetectorType.PHOTO);
        setProcessor(imageProcessor);
    }

    /**
     * Creates a PhotoDetector instance.
     * @param context Application Context
     */
    public PhotoDetector(Context context) {
        // Defaults to one face in SMALL_FACES mode, unlike FrameDetector, which uses LARGE_FACES.
        this(context, 1, FaceDetectorMode.SMALL_FACES);
    }

    /**
     * Starts the detector. Call before any calls to process().
     */
    @Override
    public void start() {
        super.start();
    }

    /**
     * Stops the detector. Call when you're done processing images.
     */
    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Provide images to the PhotoDetector for processing.
     * @param facePicture Image containing faces to process
     * @throws NullPointerException if facePicture is null
     * @throws IllegalStateException if detector is not running (must call start())
     */
    public void process(Frame facePicture) {
        // Null is rejected before the running check, so a null image throws even on a stopped
        // detector.
        if (facePicture == null) {
            throw new NullPointerException("facePicture must not be null");
        }

        if(!isRunning()) {
            throw new IllegalStateException("must call start() before process()");
        }

        // The face-found result from processImage is discarded.
        imageProcessor.processImage(facePicture);
    }
}
