package com.affectiva.android.affdex.sdk.detector;

/**
 * Tells the face engine whether it reads still images (static classifiers) or a stream of frames.
 */
class ClassifierConfig {
    final boolean isStatic;

    ClassifierConfig(boolean isStatic) {
        this.isStatic = isStatic;
    }
}
