package com.affectiva.android.affdex.sdk.detector;

import java.io.File;

/**
 * What the face engine is started with: the folder of installed classifiers, the face detector
 * model in it, and how many faces to look for.
 */
class AffdexFaceParams {
    final File classifierPath;
    final String faceDetectorModel;
    final int maxNumFaces;

    AffdexFaceParams(File classifierPath, String faceDetectorModel, int maxNumFaces) {
        this.classifierPath = classifierPath;
        this.faceDetectorModel = faceDetectorModel;
        this.maxNumFaces = maxNumFaces;
    }
}
