/*
 * Processes still images through the shared processor base. start() zeroes the image and face
 * counters before init(). Each processImage call runs the native detector on a byte-array frame
 * and updates the counters. The percentage comes from those counts rather than from timestamps.
 */
package com.affectiva.android.affdex.sdk.detector;

import com.affectiva.android.affdex.sdk.Frame;

import javax.inject.Inject;

class ImageProcessor extends BaseProcessor {
    private int imagesSinceStart;
    private int faceDetectionsSinceStart;

    @Inject
    ImageProcessor(AssetsHelper assetsHelper, AffdexFaceJNIWrapper jniWrapper) {
        super(assetsHelper, jniWrapper);

        jniWrapper.setClassifierConfig(new ClassifierConfig(true));
    }

    @Override
    void start() {
        super.start();

        imagesSinceStart = 0;
        faceDetectionsSinceStart = 0;
        init();
    }

    boolean processImage(Frame inputFrame) {
        boolean faceFound;

        if (inputFrame instanceof Frame.BitmapFrame) {
            final Frame.ByteArrayFrame frame = ((Frame.BitmapFrame) inputFrame).toByteArrayFrame();
            faceFound=getAffdexFaceObj().processImage(frame);
            // Later steps receive the converted byte-array frame, not the original bitmap.
            inputFrame=frame;
        } else {
            final Frame.ByteArrayFrame frame=(Frame.ByteArrayFrame)inputFrame;
            faceFound=getAffdexFaceObj().processImage(frame);
        }

        imagesSinceStart++;
        if(faceFound) {
            faceDetectionsSinceStart++;
        }

        processResults(0, faceFound, inputFrame); //timestamp of 0 since it's a picture

        return faceFound;
    }

    @Override
    protected float getPercentFaceDetected() {
        // Float division, e.g. 3 faces in 4 images gives 75; with no images since start, 0/0
        // yields NaN.
        return (((float)faceDetectionsSinceStart / imagesSinceStart) * 100);
    }
}
