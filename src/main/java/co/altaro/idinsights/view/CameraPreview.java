/*
 * Shows a camera's live preview on a SurfaceView and keeps it running through surface changes. The
 * surface callbacks drive the flow: creation attaches the camera and starts the preview, and each
 * change stops it, reapplies the camera with a freshly computed orientation and restarts it.
 * Destruction releases the camera. The orientation step reads the camera id from
 * EventCameraVideoFragment and the current display rotation, sets the preview's display
 * orientation, and stores the capture rotation in the static rotate field.
 */
package co.altaro.idinsights.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import co.altaro.idinsights.fragment.EventFragments.EventCameraVideoFragment;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Context context;
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Capture rotation in degrees, from 0 to 359, written by the last successful setCameraRotation
     * and shared by every instance.
     */
    public static int rotate;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        holder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.context = context;
    }

    /**
     * Called when the surface is created; starts the preview
     * if a camera is set.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("devlog", e.toString());
        }
    }

    /**
     * Does nothing until the surface exists; otherwise it stops the preview, swaps in the given
     * camera with its orientation, and restarts, so orientation and parameters are applied while
     * no preview runs.
     */
    public void refreshCamera(Camera camera) {
        if (this.holder.getSurface() == null) return;
        stopPreview();
        setCamera(camera);
        startPreview();
    }

    /**
     * private method to start the camera
     */
    private void startPreview() {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
            } else {
                Log.d("devlog", "StartPreview: error");
            }

        } catch (Exception e) {
            Log.d("devlog", e.toString());
        }

    }

    /**
     *private method to set the camera instance and its orientation.
     * @param camera : camera instance
     */
    private void setCamera(Camera camera) {
        this.camera = camera;
        setCameraRotation();
    }

    /**
     * Worked values: a back camera mounted at 90 with the display at ROTATION_0 gives (90 - 0 +
     * 360) % 360 = 90 for both the display orientation and rotate. A front camera at 270 with the
     * display at ROTATION_0 gives 270, which is mirrored to (360 - 270) % 360 = 90 for the
     * display, while rotate keeps 270.
     */
    private void setCameraRotation() {
        try {
            // The static camera id is the id of the camera that EventCameraVideoFragment opened.
            int cam = EventCameraVideoFragment.cameraId;

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cam, info);

            int rotation = info.orientation;
            int degrees = 0;
            Camera.Parameters parameters = camera.getParameters();

            // The context must be an Activity. Otherwise the cast fails and the handler logs it and
            // leaves orientation unchanged.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (rotation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Adding 360 before the modulo keeps the result non-negative when the display
                // rotation is larger than the sensor's.
                result = (rotation - degrees + 360) % 360;
            }

            camera.setDisplayOrientation(result);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Holds the unmirrored value, so for a front camera it can differ from the display
                // orientation set above.
                rotate = (rotation + degrees) % 360;
            } else {
                rotate = (rotation - degrees + 360) % 360;
            }

            parameters.set("orientation", "portrait");
            parameters.setRotation(rotate);

            camera.setParameters(parameters);

        } catch (Exception e) {
            Log.d("devlog", e.toString());
        }
    }

    private void stopPreview() {
        try {
            if (camera != null) camera.stopPreview();
        } catch (Exception e) {
            Log.d("devlog", e.toString());
        }
    }




    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reuses the current camera, so every size or format change recomputes the orientation and
        // restarts the preview.
        refreshCamera(camera);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away.
        if (camera != null) {
            camera.release();
        }
    }
}
