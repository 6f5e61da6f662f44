/*
 * A small replacement written for this app for the EasyCamera library: EasyCamera over
 * android.hardware.Camera.
 */
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class DefaultEasyCamera implements EasyCamera, EasyCamera.CameraActions {

    private final Camera camera;

    private DefaultEasyCamera(Camera camera) {
        this.camera = camera;
    }

    /** Opens the first back-facing camera. */
    public static EasyCamera open() {
        return new DefaultEasyCamera(Camera.open());
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    @Override
    public CameraActions startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public void close() {
        camera.release();
    }

    @Override
    public void takePicture(final Callbacks callbacks) {
        // Only the JPEG callback is forwarded, and android.hardware.Camera gets null shutter and
        // raw callbacks; EasyCamera's Callbacks can also carry shutter, raw and postview
        // callbacks.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                if (callbacks.jpegCallback != null) {
                    callbacks.jpegCallback.onPictureTaken(data, DefaultEasyCamera.this);
                }
            }
        });
    }
}
