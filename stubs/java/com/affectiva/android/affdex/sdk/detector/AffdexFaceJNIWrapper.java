/*
 * Stand-in for the Java side of the native face engine (AffdexFaceJNIWrapper over the engine's JNI
 * library), which no package registry serves. It keeps the calls the SDK makes and reports at most
 * one face a frame, worked out from that frame's own pixels:
 * - a frame holds a face when its brightness varies enough (standard deviation of at least
 *   MIN_CONTRAST on 0-255); a flat frame, such as a covered camera, holds none;
 * - each enabled emotion, expression and emoji scores the mean brightness (0-100) of one cell of a
 *   3x3 grid over the frame, picked by the classifier's place in its group; valence is shifted to
 *   -100..100;
 * - yaw, roll and pitch (degrees) come from how a cell differs from the whole frame, the
 *   interocular distance is a quarter of the frame width, and brightness is the mean brightness;
 * - appearance and the dominant emoji are not estimated and read as unknown.
 * The classifiers folder must have been installed; its files are not read.
 */
package com.affectiva.android.affdex.sdk.detector;

import android.util.Log;

import com.affectiva.android.affdex.sdk.Frame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

class AffdexFaceJNIWrapper {
    private static final double MIN_CONTRAST = 8;

    private final Set<Classifiers.Classifier> detectClassifiers = new HashSet<>();
    private final List<Face> faces = new ArrayList<>();
    private ClassifierConfig classifierConfig;
    private int maxNumFaces;

    @Inject
    AffdexFaceJNIWrapper() {
    }

    void setClassifierConfig(ClassifierConfig classifierConfig) {
        this.classifierConfig = classifierConfig;
    }

    boolean isStatic() {
        return classifierConfig.isStatic;
    }

    void setDetectClassifier(Classifiers.Classifier classifier, boolean detect) {
        if (detect) {
            detectClassifiers.add(classifier);
        } else {
            detectClassifiers.remove(classifier);
        }
    }

    boolean getDetectClassifier(Classifiers.Classifier classifier) {
        return detectClassifiers.contains(classifier);
    }

    void init(AffdexFaceParams params) {
        if (!params.classifierPath.isDirectory()) {
            throw new IllegalStateException("no classifiers installed in " + params.classifierPath);
        }
        Log.d("Affdex", "face detector " + params.faceDetectorModel + ", classifiers in " + params.classifierPath);
        maxNumFaces = params.maxNumFaces;
        faces.clear();
    }

    void reset() {
        faces.clear();
    }

    boolean pushFrame(Frame.ByteArrayFrame frame, float timestamp) {
        return processImage(frame);
    }

    boolean processImage(Frame.ByteArrayFrame frame) {
        faces.clear();
        int width = frame.getWidth();
        int height = frame.getHeight();
        float[] cells = new float[9];
        int[] counts = new int[9];
        double sum = 0;
        double sumOfSquares = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = luma(frame, x, y);
                int cell = (y * 3 / height) * 3 + x * 3 / width;
                cells[cell] += luma;
                counts[cell]++;
                sum += luma;
                sumOfSquares += luma * luma;
            }
        }
        double mean = sum / (width * height);
        if (maxNumFaces < 1 || Math.sqrt(sumOfSquares / (width * height) - mean * mean) < MIN_CONTRAST) {
            return false;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i] / Math.max(1, counts[i]) * 100f / 255f;
        }
        float brightness = (float) mean * 100f / 255f;

        Face face = new Face();
        for (Classifiers.Emotions e : Classifiers.Emotions.values()) {
            if (getDetectClassifier(e)) {
                float score = cells[e.ordinal() % 9];
                face.emotions.setScore(e, e == Classifiers.Emotions.VALENCE ? 2 * score - 100 : score);
            }
        }
        for (Classifiers.Expressions e : Classifiers.Expressions.values()) {
            if (getDetectClassifier(e)) {
                face.expressions.setScore(e, cells[e.ordinal() % 9]);
            }
        }
        for (Classifiers.Emojis e : Classifiers.Emojis.values()) {
            if (e != Classifiers.Emojis.DOMINANT && getDetectClassifier(e)) {
                face.emojis.setScore(e, cells[e.ordinal() % 9]);
            }
        }
        for (Classifiers.Measurements m : Classifiers.Measurements.values()) {
            if (getDetectClassifier(m)) {
                face.measurements.setMeasurement(m, m == Classifiers.Measurements.INTEROCULAR_DISTANCE
                        ? width / 4f : (cells[m.ordinal()] - brightness) * 0.45f);
            }
        }
        face.qualities.setQuality(Classifiers.Qualities.BRIGHTNESS, brightness);
        faces.add(face);
        return true;
    }

    /**
     * The faces of the last frame, in a list of their own.
     */
    List<Face> getFaces() {
        return new ArrayList<>(faces);
    }

    /**
     * Brightness 0-255 of one pixel. The YUV formats all start with the full-size Y plane.
     */
    private static int luma(Frame.ByteArrayFrame frame, int x, int y) {
        byte[] data = frame.getByteArray();
        int i = y * frame.getWidth() + x;
        if (frame.getColorFormat() == Frame.COLOR_FORMAT.RGBA) {
            return ((data[i * 4] & 0xff) * 299 + (data[i * 4 + 1] & 0xff) * 587 + (data[i * 4 + 2] & 0xff) * 114) / 1000;
        }
        return data[i] & 0xff;
    }
}
