package com.affectiva.android.affdex.sdk.detector;

/**
 * Which detector a processor works for; analytics report frames by it.
 */
enum DetectorType {
    CAMERA, VIDEO, FRAME, PHOTO
}
