/*
 * A small replacement written for this app for the EasyCamera library: a camera that is opened,
 * previews into a SurfaceHolder and hands each JPEG picture to a callback.
 */
package net.bozho.easycamera;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface EasyCamera {

    void setDisplayOrientation(int degrees);

    /** Shows the preview in the holder; the returned actions take pictures while it runs. */
    CameraActions startPreview(SurfaceHolder holder) throws IOException;

    void stopPreview();

    /** Releases the camera. */
    void close();

    interface CameraActions {
        void takePicture(Callbacks callbacks);
    }

    interface PictureCallback {
        void onPictureTaken(byte[] data, CameraActions actions);
    }

    class Callbacks {
        PictureCallback jpegCallback;

        public static Callbacks create() {
            return new Callbacks();
        }

        public Callbacks withJpegCallback(PictureCallback callback) {
            jpegCallback = callback;
            return this;
        }
    }
}
