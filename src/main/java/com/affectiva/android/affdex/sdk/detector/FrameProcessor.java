package com.affectiva.android.affdex.sdk.detector;

import com.affectiva.android.affdex.sdk.Frame;

import javax.inject.Inject;

/**
 * Processor for timed frames. Besides detection, it tracks what share of elapsed stream time had a
 * face, and it keeps that total across resets.
 */
class FrameProcessor extends BaseProcessor {
    float startTime;
    float timeOfLastStartOfFaceDetection;

    //These variables are used to calculate percent face detected
    private float timeOfLastFrame;
    private float cumulativeTime;
    private float cumulativeFaceDetectionDuration;
    private float faceDetectionDuration;
    private float percentFaceDetected;

    @Inject
    FrameProcessor(AssetsHelper assetsHelper, AffdexFaceJNIWrapper jniWrapper) {
        super(assetsHelper, jniWrapper);

        // ImageProcessor passes true here; this flag is the only way the two processors set up the
        // wrapper differently.
        jniWrapper.setClassifierConfig(new ClassifierConfig(false));
    }

    @Override
    void start() {
        super.start();

        cumulativeTime = 0.f;
        cumulativeFaceDetectionDuration = 0.f;
        percentFaceDetected = 0.f;
        // -1 marks "not started" for both timers, so a real timestamp of exactly -1 would be read
        // as unset.
        startTime = -1.f;
        timeOfLastStartOfFaceDetection = -1.f;
        faceDetectionDuration = 0.f;

        init();
    }

    boolean pushFrame(Frame inputFrame, float timestamp) {
        boolean faceFound;

        // Anything that is not a ByteArrayFrame is cast to BitmapFrame, so any other Frame subtype
        // throws ClassCastException.
        if (inputFrame instanceof Frame.ByteArrayFrame) {
            final Frame.ByteArrayFrame frame = (Frame.ByteArrayFrame) inputFrame;
            faceFound = getAffdexFaceObj().pushFrame(frame, timestamp);
        } else {
            final Frame.BitmapFrame bitmapFrame = (Frame.BitmapFrame) inputFrame;
            final Frame.ByteArrayFrame frame = bitmapFrame.toByteArrayFrame();

            faceFound = getAffdexFaceObj().pushFrame(frame, timestamp);
        }

        // The original input frame is passed on here, not the converted byte-array copy.
        processResults(timestamp, faceFound, inputFrame);
        return faceFound;
    }

    @Override
    void reset() {
        // Open periods are closed before super.reset() runs, so they are measured against the last
        // frame seen before the reset.
        resetPercentFaceDetected();
        super.reset();
    }

    void resetPercentFaceDetected() {
        //If timing was started, add the elapsed time to the cumulative time and stop the timer
        if(-1.f != startTime) {
            // Example: timing began at 2 s and the last frame was at 10 s, so 8 s is added to
            // cumulativeTime.
            cumulativeTime += timeOfLastFrame - startTime;
            startTime = -1.f;
        }

        //If a face detection period was started, close it and add it to the cumulative duration
        if(-1.f != timeOfLastStartOfFaceDetection) {
            // A face period still open at the last frame is counted up to that frame. A period
            // that already closed was added when the face was lost.
            if(getLastFrameDetectedFace()) {
                faceDetectionDuration += timeOfLastFrame - timeOfLastStartOfFaceDetection;
            }

            cumulativeFaceDetectionDuration += faceDetectionDuration;
            timeOfLastStartOfFaceDetection = -1.f;
            faceDetectionDuration = 0.f;
        }
        timeOfLastFrame = -1.f;
    }

    @Override
    void processFaceDetection(float timestamp, boolean faceFound) {
        // This is read before the super call, so the comparison is against the previous frame's
        // state.
        boolean prevFaceFound = getLastFrameDetectedFace();
        super.processFaceDetection(timestamp, faceFound);

        //if this is the first frame, update startTime
        if(-1.f == startTime) {
            startTime = timestamp;
        }

        this.timeOfLastFrame = timestamp;

        if (prevFaceFound != faceFound) {
            // Gaining a face opens a period. Losing one adds the time since that period opened to
            // faceDetectionDuration.
            if (faceFound) {
                //starting face detection
                timeOfLastStartOfFaceDetection = timestamp;
            } else {
                //stopping face detection
                faceDetectionDuration += timestamp - timeOfLastStartOfFaceDetection;
            }
        }
    }

    @Override
    float getPercentFaceDetected() {
        float totalTime = timeOfLastFrame - startTime;

        // With only one frame since start, the elapsed time is 0, and returning 0 avoids dividing
        // by it.
        if(0.f == totalTime) {
            percentFaceDetected = 0.f;
        } else {
            //A face period still open at the last frame counts up to that frame; querying adds nothing to faceDetectionDuration
            float openFaceDetectionDuration = 0.f;
            if(-1.f != timeOfLastStartOfFaceDetection) {
                if(getLastFrameDetectedFace()) {
                    //we detect a face, and we detected a face in the previous frame so lets just add the difference
                    openFaceDetectionDuration = timeOfLastFrame - timeOfLastStartOfFaceDetection;
                } else if(0.f == faceDetectionDuration) {
                    openFaceDetectionDuration = totalTime;
                }
            }

            // Example: 10 s elapsed, a face from 2 s to 7 s, nothing carried over from earlier
            // runs: 5 / 10 * 100 = 50.
            percentFaceDetected = ((faceDetectionDuration + openFaceDetectionDuration + cumulativeFaceDetectionDuration) / (totalTime + cumulativeTime)) * 100.f;
        }

        return percentFaceDetected;
    }
}
