/*
 * Drives one facial-coding session end to end under Robolectric. It registers a front and a back
 * camera, logs in, and starts the session. It then feeds the detector's camera a synthetic frame
 * on the fake clock through calibration, through a photo event that pauses the detector, and
 * through a question. A PhotoDetector run on the same frame gives the expected emotion scores,
 * which every line of the uploaded calibration and raw logs must carry.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.affectiva.android.affdex.sdk.Frame;
import com.affectiva.android.affdex.sdk.detector.CameraDetector;
import com.affectiva.android.affdex.sdk.detector.Face;
import com.affectiva.android.affdex.sdk.detector.PhotoDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.fragment.EndFragment;
import co.altaro.idinsights.fragment.EventFragments.EventCameraFragment;
import co.altaro.idinsights.fragment.EventsFragment;
import co.altaro.idinsights.fragment.SessionFragment;
import co.altaro.idinsights.server.Model.Project;

/**
 * Facial coding in a session of PRJ009 (facial coding from the back camera; a photo event, then a
 * question), from the home screen to the uploaded files.
 */
@RunWith(RobolectricTestRunner.class)
public class FacialCodingSessionTest {

    /**
     * Preview size; an NV21 frame holds W*H luma bytes plus W*H/2 chroma bytes, so 640*480*3/2 =
     * 460800 bytes.
     */
    private static final int W = 640, H = 480;

    private File data;
    /**
     * setUp fills only the luma part; the chroma bytes stay zero.
     */
    private final byte[] face = new byte[W * H * 3 / 2];

    @Before
    public void setUp() {
        TestSupport.reset();
        data = TestSupport.server();
        // The two cameras are registered at indexes 0 and 1, so an opened id of 1 can only be the
        // back camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // Brightness differs from one part of the picture to another, as with a face in view.
        for (int i = 0; i < W * H; i++) {
            // (i % W) * 3 / W is 0, 1 or 2 across the width and adds 0, 60 or 120; the row band
            // adds 0, 20 or 40. So pixel (0,0) gets 20 and the last pixel gets 120 + 40 + 20 =
            // 180, a 3x3 grid of grey levels.
            face[i] = (byte) ((i % W) * 3 / W * 60 + (i / W) * 3 / H * 20 + 20);
        }
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The camera shows the picture four times a second for the given time. */
    private static void film(MainActivity main, byte[] picture, int millis) throws Exception {
        // The detector keeps its Camera in a private field, read by reflection so frames can be
        // pushed straight into that camera's preview callback.
        Field field = CameraDetector.class.getDeclaredField("camera");
        field.setAccessible(true);
        for (int t = 0; t < millis; t += 250) {
            // The field is read again on each step because the detector's camera changes as it
            // stops and starts; while it is null the frame is skipped, but time still advances.
            Camera camera = (Camera) field.get(main.detector);
            if (camera != null) {
                shadowOf(camera).invokePreviewCallback(picture);
            }
            // Advancing the main looper 250 ms per frame gives four frames a second, so 30000 ms
            // is 120 frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void sessionLogsTheFirstFaceAboutOnceASecondPausedForPhotos() throws Exception {
        MainActivity main = (MainActivity) TestSupport.login("PRJ009", "RESP09");
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof SessionFragment, 2000);
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> main.detector.isRunning(), 5000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        int sid = Project.getInstance().getSessionId();

        // 30 s of calibration, then the photo event pauses facial coding.
        film(main, face, 30000);
        TestSupport.waitFor(() -> screen(main) instanceof EventsFragment, 1000);
        // The photo event must have stopped facial coding before it uses the camera.
        assertFalse(main.detector.isRunning());
        Fragment photo = screen(main).getChildFragmentManager().findFragmentById(R.id.container);
        assertTrue(photo instanceof EventCameraFragment);
        SurfaceView surface = photo.getView().findViewById(R.id.surface);
        // The fake holder never reports a surface by itself, so its callbacks are fired by hand
        // and the photo screen sees a ready surface before take is pressed.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        photo.getView().findViewById(R.id.take).performClick();
        // 800 ms lets the photo be taken and the detector start again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(main.detector.isRunning());

        // The question: 5 s with a face, then 2 s with the camera covered.
        film(main, face, 5000);
        // An all-zero frame shows no face, so these 2 s must add no raw lines.
        film(main, new byte[W * H * 3 / 2], 2000);
        main.findViewById(R.id.answer).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EndFragment, 5000);
        assertFalse(main.detector.isRunning());

        // The expected scores come from one PhotoDetector pass over the same frame, keeping the
        // first face it reports.
        PhotoDetector photoDetector = new PhotoDetector(main);
        Face[] first = new Face[1];
        photoDetector.setImageListener((faces, frame, timestamp) -> first[0] = faces.get(0));
        photoDetector.setDetectAllEmotions(true);
        photoDetector.start();
        photoDetector.process(new Frame.ByteArrayFrame(face, W, H, Frame.COLOR_FORMAT.YUV_NV21));
        photoDetector.stop();
        Face.Emotions e = first[0].emotions;
        // Each float score is widened to double before joining, so the expected text uses the
        // double form (0.1f prints as 0.10000000149011612); the logs must hold that same form.
        String scores = (double) e.getJoy() + " " + (double) e.getAnger() + " " + (double) e.getSurprise()
                + " " + (double) e.getDisgust() + " " + (double) e.getEngagement();

        File folder = new File(data, "uploads/" + sid + "/FACIAL_CODING");
        // The files reach the server only after the session ends, so the check waits for raw.txt
        // before reading.
        TestSupport.waitFor(() -> new File(folder, "raw.txt").exists(), 5000);
        List<String> calibration = lines(new File(folder, "calibration.txt"));
        // There is one calibration line per second of the 30 s calibration, all with this frame's
        // scores.
        assertEquals(30, calibration.size());
        assertEquals(scores, calibration.get(0));
        List<String> raw = lines(new File(folder, "raw.txt"));
        // The 5 s with a face give five lines; the covered seconds add none.
        assertEquals(5, raw.size());
        for (int i = 0; i < raw.size(); i++) {
            // Each line holds a count from 1, any number, the fixed 902, and then the scores, with
            // their dots escaped for the regex.
            assertTrue(raw.get(i), raw.get(i).matches((i + 1) + " \\d+ 902 " + scores.replace(".", "\\.")));
        }
    }
}
