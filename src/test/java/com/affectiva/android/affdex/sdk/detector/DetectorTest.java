/*
 * Drives the photo, frame, camera and video file detectors with small synthetic YUV frames. Each
 * frame's Y plane is either a horizontal gradient, which the face engine sees as one face because
 * its brightness varies, or flat grey, which it sees as none. A shared listener appends start and
 * stop events, each frame's faces and each timestamp to lists the assertions read. Camera and
 * video input come from Robolectric shadows, set up in each test before start.
 */
package com.affectiva.android.affdex.sdk.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.affectiva.android.affdex.sdk.AffdexException;
import com.affectiva.android.affdex.sdk.Frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.altaro.idinsights.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

    /**
     * The frame size is kept small so each frame is cheap. W * H * 3 / 2 is the NV21 size: a full
     * Y plane plus quarter-size U and V.
     */
    private static final int W = 32, H = 24;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<List<Face>> results = new ArrayList<>();
    private final List<Float> times = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** A picture whose brightness varies across it, which holds a face; else an even grey one. */
    private static byte[] picture(int w, int h, boolean face) {
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // Only the Y plane is filled; U and V stay zero. A face row runs from 0 upward by i %
            // w * 255 / w, e.g. x = 31 gives 31 * 255 / 32 = 247, while 90 everywhere has no
            // spread at all.
            data[i] = (byte) (face ? i % w * 255 / w : 90);
        }
        return data;
    }

    private static Frame.ByteArrayFrame frame(boolean face) {
        return new Frame.ByteArrayFrame(picture(W, H, face), W, H, Frame.COLOR_FORMAT.YUV_NV21);
    }

    private void listen(Detector detector) {
        detector.setFaceListener(new Detector.FaceListener() {
            @Override
            public void onFaceDetectionStarted() {
                events.add("started");
            }

            @Override
            public void onFaceDetectionStopped() {
                events.add("stopped");
            }
        });
        detector.setImageListener((faces, frame, timestamp) -> {
            // The lock is needed because the video test's waiting loop reads results under the
            // same lock while frames are reported off the test thread.
            synchronized (results) {
                results.add(faces);
                times.add(timestamp);
            }
        });
    }

    @Test
    public void photoDetectorGivesResultsForBitmapAndByteArrayFrames() {
        PhotoDetector detector = new PhotoDetector(context);
        listen(detector);
        detector.setDetectAllEmotions(true);
        detector.start();
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Red and green vary with x and y, so the bitmap's brightness spreads enough to
                // count as a face.
                bitmap.setPixel(x, y, Color.rgb(x * 8, y * 10, 128));
            }
        }
        detector.process(new Frame.BitmapFrame(bitmap));
        detector.process(frame(false));

        assertEquals(1, results.get(0).size());
        assertTrue(results.get(0).get(0).emotions.getJoy() > 0);
        assertEquals(0, results.get(1).size());
        // One of the two processed frames had a face, giving 50 percent.
        assertEquals(50f, detector.getPercentFaceDetected(), 0.01f);
        detector.stop();
        assertFalse(detector.isRunning());
    }

    @Test
    public void frameDetectorTellsWhenAFaceComesAndGoes() {
        FrameDetector detector = new FrameDetector(context);
        listen(detector);
        detector.start();
        detector.process(frame(false), 0f);
        detector.process(frame(true), 1f);
        detector.process(frame(true), 2f);
        // Only the change from no face to a face fires started; the second face frame at 2 adds
        // nothing.
        assertEquals(Arrays.asList("started"), events);
        detector.process(frame(false), 3f);
        detector.process(frame(true), 4f);
        assertEquals(Arrays.asList("started", "stopped", "started"), events);
        // Every processed frame yields a list, empty when there is no face, and its timestamp
        // passes through unchanged.
        assertEquals(Arrays.asList(0, 1, 1, 0, 1), Arrays.asList(results.stream().map(List::size).toArray()));
        assertEquals(Arrays.asList(0f, 1f, 2f, 3f, 4f), times);

        // A reset forgets the face in view; the next face starts again.
        detector.reset();
        detector.process(frame(true), 5f);
        // The reset and the next face frame add stopped and then started, though a face was in
        // view before the reset.
        assertEquals(Arrays.asList("started", "stopped", "started", "stopped", "started"), events);
        detector.stop();
        assertFalse(detector.isRunning());
    }

    @Test
    public void percentOfTimeWithAFaceIsTheSameHoweverOftenAskedAndOutlastsReset() {
        FrameDetector detector = new FrameDetector(context);
        detector.start();
        detector.process(frame(false), 0f);
        detector.process(frame(true), 2f);
        detector.process(frame(true), 4f);
        // Each span between frames counts by its earlier frame. 0-2 is without a face and 2-4 with
        // one, so 2 of 4 s gives 50 percent. Asking twice gives the same value.
        assertEquals(50f, detector.getPercentFaceDetected(), 0.01f);
        assertEquals(50f, detector.getPercentFaceDetected(), 0.01f);
        detector.process(frame(false), 5f);
        // The frame at 4 had a face, so 4-5 adds a face second: 3 of 5 = 60 percent.
        assertEquals(60f, detector.getPercentFaceDetected(), 0.01f);
        detector.process(frame(true), 6f);

        // 3 s of 6 with a face carry over a reset; no time has passed since it.
        detector.reset();
        // Right after the reset the percentage reads 0, yet the 3 face seconds out of 6 are kept.
        assertEquals(0f, detector.getPercentFaceDetected(), 0.01f);
        detector.process(frame(true), 0f);
        detector.process(frame(true), 4f);
        // 0-4 after the reset is face time: (3 + 4) / (6 + 4) = 70 percent. The totals outlast the
        // reset even though timestamps restart at 0.
        assertEquals(70f, detector.getPercentFaceDetected(), 0.01f);
    }

    @Test
    public void classifierFlagsChooseTheScores() {
        PhotoDetector detector = new PhotoDetector(context);
        listen(detector);
        detector.setDetectAllEmotions(true);
        detector.setDetectAllExpressions(true);
        detector.setDetectAnger(false);
        detector.setDetectSmile(false);
        // The all-flags set every classifier in a group, and the single setters afterwards turn
        // two off again.
        assertTrue(detector.getDetectJoy() && detector.getDetectEngagement() && detector.getDetectBrowRaise());
        // Gender stays off until appearances are enabled as a group.
        assertFalse(detector.getDetectAnger() || detector.getDetectSmile() || detector.getDetectGender());
        detector.setDetectAllAppearances(true);
        assertTrue(detector.getDetectGender() && detector.getDetectAge());
        detector.start();
        detector.process(frame(true));
        Face face = results.get(0).get(0);
        // A disabled classifier is not scored and reads 0, while the enabled ones get values above
        // 0 from the gradient frame.
        assertEquals(0f, face.emotions.getAnger(), 0f);
        assertEquals(0f, face.expressions.getSmile(), 0f);
        assertTrue(face.emotions.getSurprise() > 0 && face.expressions.getSmirk() > 0);
    }

    @Test
    public void cameraDetectorPushesAtMostMaxRateFramesFromTheChosenCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The back camera is id 0 and the front is 1, so choosing CAMERA_FRONT must open id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        CameraDetector detector = new CameraDetector(context, CameraDetector.CameraType.CAMERA_FRONT,
                new SurfaceView(context), 1, Detector.FaceDetectorMode.LARGE_FACES);
        listen(detector);
        detector.setMaxProcessRate(2);
        detector.start();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The opened camera is held in a private field. It is read by reflection so preview frames
        // can be fed through its shadow and its release checked.
        Field field = CameraDetector.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(detector);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Preview frames are sized from the preview size the detector set on the camera.
        byte[] face = picture(size.width, size.height, true);
        // Ten frames a second for two seconds.
        for (int i = 0; i < 20; i++) {
            shadowOf(camera).invokePreviewCallback(face);
            SystemClock.sleep(100);
        }
        // Previews arrive every 100 ms over 2 s, but a rate of 2 lets one frame through each half
        // second. That gives four frames in all, timestamped from the first at 0.
        assertEquals(Arrays.asList(0f, 0.5f, 1f, 1.5f), times);
        assertEquals(1, results.get(0).size());
        detector.stop();
        // stop releases the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void videoFileDetectorProcessesTheFramesOfAFile() throws Exception {
        File video = new File(context.getCacheDir(), "clip.mp4");
        // The file only has to exist; its frames come from the shadow extractor track registered
        // under the same path.
        Files.write(video.toPath(), new byte[] {1});
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", W, H);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // Four frames' worth of samples: the first holds the face picture, and the rest stay zero
        // and show no face.
        byte[] samples = new byte[W * H * 3 / 2 * 4];
        System.arraycopy(picture(W, H, true), 0, samples, 0, W * H * 3 / 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, samples);
        // The decoder copies each input buffer to its output unchanged, so decoded frames equal
        // the samples.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2,
                (in, out) -> out.put(in)));
        VideoFileDetector detector = new VideoFileDetector(context, video.getPath());
        listen(detector);
        // Stopping a detector that never started throws IllegalStateException.
        try {
            detector.stop();
            fail();
        } catch (IllegalStateException expected) {
        }
        detector.start();
        // Polls for up to 5 s, under the results lock, until all four frames are reported.
        TestSupport.waitFor(() -> {
            synchronized (results) {
                return results.size() == 4;
            }
        }, 5000);
        detector.stop();
        assertEquals(1, results.get(0).size());
        assertEquals(0, results.get(1).size());

        File broken = new File(context.getCacheDir(), "broken.mp4");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        try {
            // No track is registered for this path, so starting fails with AffdexException.
            new VideoFileDetector(context, broken.getPath()).start();
            fail();
        } catch (AffdexException expected) {
        }
    }
}
