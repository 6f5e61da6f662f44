package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Display;
import android.view.SurfaceView;

import com.affectiva.android.affdex.sdk.AffdexException;
import com.affectiva.android.affdex.sdk.Frame;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Detector fed by a device camera. start() opens the camera into the given SurfaceView and pushes
 * its preview frames, at most maxProcessRate a second, with their time in seconds since start().
 * The surface should exist when start() is called.
 */
@SuppressWarnings("deprecation")
public class CameraDetector extends Detector {
    public enum CameraType {
        CAMERA_FRONT,
        CAMERA_BACK
    }

    // Injected by the base constructor, so these fields must have no initializer.
    @Inject
    FrameProcessor frameProcessor;
    @Inject
    @DetectorModule.Default
    Display display;

    private final CameraType cameraType;
    private final SurfaceView surfaceView;
    private float maxProcessRate;
    private Camera camera;
    private Camera.Size previewSize;
    private Frame.ROTATE rotation;
    private long startTime;
    private float lastFrameTime;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            float timestamp = (SystemClock.elapsedRealtime() - startTime) / 1000f;
            // Frames that come sooner than the max process rate allows are dropped.
            if (lastFrameTime >= 0 && maxProcessRate > 0 && timestamp - lastFrameTime < 1f / maxProcessRate) {
                return;
            }
            lastFrameTime = timestamp;

            Frame.ByteArrayFrame frame = new Frame.ByteArrayFrame(data, previewSize.width, previewSize.height, Frame.COLOR_FORMAT.YUV_NV21);
            frame.setTargetRotation(rotation);
            frameProcessor.pushFrame(frame, timestamp);
        }
    };

    /**
     * @param cameraPreviewView view the camera preview is shown in
     * @param maxNumFaces Maximum number of faces that Affectiva SDK should detect.
     */
    public CameraDetector(Context context, CameraType cameraType, SurfaceView cameraPreviewView, int maxNumFaces, FaceDetectorMode faceDetectorMode) {
        super(context, faceDetectorMode, maxNumFaces);
        this.cameraType = cameraType;
        this.surfaceView = cameraPreviewView;
        frameProcessor.setDetectorType(DetectorType.CAMERA);
        setProcessor(frameProcessor);
    }

    /**
     * Most frames a second that are processed; 0 or less processes every preview frame.
     */
    public void setMaxProcessRate(float maxFramesPerSecond) {
        maxProcessRate = maxFramesPerSecond;
    }

    @Override
    public void start() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The camera is opened first, so a missing or busy camera fails before the detector runs.
        camera = Camera.open(findCamera(info));
        super.start();

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        previewSize = parameters.getPreviewSize();

        // The sensor's mounting angle, corrected for how the display is turned; a front camera
        // turns the other way.
        int degrees = display.getRotation() * 90;
        rotation = Frame.ROTATE.fromDegrees(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? info.orientation + degrees : info.orientation - degrees + 360);

        startTime = SystemClock.elapsedRealtime();
        lastFrameTime = -1;
        camera.setPreviewCallback(previewCallback);
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            throw new AffdexException("failed to show the camera preview", e);
        }
        camera.startPreview();
    }

    @Override
    public void stop() {
        super.stop();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private int findCamera(Camera.CameraInfo info) {
        int facing = cameraType == CameraType.CAMERA_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        throw new IllegalStateException("no camera of type " + cameraType);
    }
}
