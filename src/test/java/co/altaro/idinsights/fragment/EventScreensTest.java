/*
 * Robolectric tests that run each kind of event screen inside a real session and check what
 * DataLog records and which media files reach the stub server. show() rewrites the stub server's
 * projects.json to add a project made of the chosen events followed by an open question, logs in,
 * starts the session and returns the first event's screen; most tests then drive its views. The
 * clock moves only through idle(), so timers, posted clicks and the recorder's stop check are all
 * driven from the test. Results are read through reflection on DataLog's private eventLog and
 * current fields, and uploads as files under the server's uploads folder. The two shadows share a
 * static flag that setUp clears, and any helper that reads main needs show() to have run first.
 */
package co.altaro.idinsights.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.fragment.EventFragments.EventOpenEndedFragment;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Project;

/**
 * Each event screen as MainActivity shows it in a session started after login, with the value
 * DataLog logs for it and the media that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EventScreensTest.JpegCamera.class, EventScreensTest.FrameRecorder.class})
public class EventScreensTest {

    /** A camera whose pictures are a few JPEG bytes, as a device's would be; its preview can fail. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so a test can set it before show() opens the camera. The flag is read when the
         * preview display is attached, which the tests reach through surfaceCreated.
         */
        static boolean previewFails;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture goes straight to the jpeg callback, synchronously inside takePicture,
            // and the shutter and raw callbacks are never called. The array is six bytes long,
            // which is the length the photo test expects of the uploaded file.
            jpeg.onPictureTaken(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9}, null);
        }

        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            if (previewFails) {
                // Binding T to RuntimeException lets the IOException pass through a method that
                // declares no checked exception. The fragment then sees it as
                // Camera.setPreviewDisplay's own failure, which the preview-failure test expects
                // to show cam_unavail.
                JpegCamera.<RuntimeException>raise(new IOException("setPreviewDisplay failed"));
            }
            // Without the flag, the normal shadow behaviour runs.
            super.setPreviewDisplay(holder);
        }

        /** Throws the IOException the real method declares and the shadow's may not. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable t) throws T {
            // The cast is erased at run time, so t is thrown as it is, whatever T is.
            throw (T) t;
        }
    }

    /** A recorder that, as a device's, cannot stop before a frame has come (here 100 ms). */
    @Implements(MediaRecorder.class)
    public static class FrameRecorder extends ShadowMediaRecorder {
        /**
         * Uptime of this recorder's last start, taken from the looper clock, which moves only when
         * a test idles.
         */
        private long started;

        @Implementation
        protected void start() {
            super.start();
            // Read after super.start() so the 100 ms window counts from a start that succeeded.
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // For example, a start at 5000 and a stop at 5050 gives 50, which throws. After
            // idle(1000) the difference is 1000 and the stop goes through. The test that stops
            // right after starting, with no idle between, depends on this throw.
            if (SystemClock.uptimeMillis() - started < 100) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    // Activity of the session that show() logged in to. screen(), leave() and the pause test all
    // read it, so they only work after show().
    AppCompatActivity main;

    @Before
    public void setUp() {
        // Runs before every test. Tests that call show() more than once also call it between those
        // calls.
        TestSupport.reset();
        // Clears the shared static so one test's preview failure does not carry over to the next.
        JpegCamera.previewFails = false;
    }

    /**
     * Adds to the stub data a project of PRJ001's events with the given ids, the last one changed
     * by patch (its "attrs" merged), then an open question so that answering does not end the
     * session; logs in to it and starts the session; returns the first event's screen.
     */
    private Fragment show(String patch, int... ids) throws Exception {
        // The stub server serves projects from this file, so the edits below take effect once it
        // is written back.
        File file = new File(TestSupport.server(), "projects.json");
        JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        JSONArray projects = all.getJSONArray("projects");
        // A copy made through a string round trip, so changing it leaves the first project's own
        // entry in the file as it was.
        JSONObject project = new JSONObject(projects.getJSONObject(0).toString());
        JSONArray events = new JSONArray();
        // Appends the open question 110 after the requested ids; for example, {101} becomes {101,
        // 110}.
        ids = Arrays.copyOf(ids, ids.length + 1);
        ids[ids.length - 1] = 110;
        // Events are taken in the order of ids, and a repeated id puts the same JSONObject in
        // several times. Each id must match exactly one event, because ids.length - 2 below is
        // taken as the index of the last requested event.
        for (int id : ids) {
            for (int i = 0; i < project.getJSONArray("events").length(); i++) {
                JSONObject e = project.getJSONArray("events").getJSONObject(i);
                if (e.getInt("id") == id) {
                    events.put(e);
                }
            }
        }
        // A copy, so the patch changes only this position even when the same object sits at
        // several indexes. For example, with ids 110,110 the events become [e110, e110, e110], and
        // only index 1 gets OPEN_ENDED_REQUIRED 0.
        JSONObject last = new JSONObject(events.getJSONObject(ids.length - 2).toString()), p = new JSONObject(patch);
        events.put(ids.length - 2, last);
        // Keys inside "attrs" are merged one by one, so unpatched attrs stay. Any other key
        // replaces the whole top-level value, as the "answers" array does in the ordering test.
        // The event must already have an attrs object, or getJSONObject throws.
        for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("attrs")) {
                JSONObject a = p.getJSONObject(key);
                for (Iterator<String> k = a.keys(); k.hasNext(); ) {
                    String name = k.next();
                    last.getJSONObject("attrs").put(name, a.get(name));
                }
            } else {
                last.put(key, p.get(key));
            }
        }
        // The id comes from the number of projects already in the file; for example, three
        // projects give 1003, project code EV1003 and respondent code ER1003.
        int n = 1000 + projects.length();
        project.put("id", n).put("code", "EV" + n).put("events", events).remove("attributes");
        // A single respondent whose code, together with the project code, is what login() is given
        // below.
        project.put("respondents", new JSONArray().put(new JSONObject("{test_mode:0,allow_without_connection:1}")
                .put("id", n).put("code", "ER" + n)));
        project.remove("breakpoints");
        // Drops the entry at index 1, so the project must list at least two languages.
        project.getJSONArray("languages").remove(1);
        projects.put(project);
        // Writes the whole document back, with the new project after the existing ones.
        Files.write(file.toPath(), all.toString().getBytes(UTF_8));

        main = (AppCompatActivity) TestSupport.login("EV" + n, "ER" + n);
        main.findViewById(R.id.start).performClick();
        // Runs the work the first click posted before the second click.
        idle(0);
        main.findViewById(R.id.start).performClick();
        // Polls for up to 10 s of real time until EventsFragment holds an event screen, then runs
        // anything already posted so the returned fragment has its view.
        TestSupport.waitFor(() -> screen() != null, 10000);
        idle(0);
        return screen();
    }

    private Fragment screen() {
        // Returns null unless the container holds EventsFragment, for example after leave() has
        // removed it.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return f instanceof EventsFragment ? f.getChildFragmentManager().findFragmentById(R.id.container) : null;
    }

    private static Fragment child(Fragment f) {
        // The screen nested inside an event screen, such as the answer list of a text question; it
        // is null when the question is shown as plain text.
        return f.getChildFragmentManager().findFragmentById(R.id.container);
    }

    /** What DataLog keeps for the session's events file. */
    private static JSONArray log() throws Exception {
        // Reflection hands back the field's own array, so a later call sees entries added since.
        Field f = DataLog.class.getDeclaredField("eventLog");
        f.setAccessible(true);
        return (JSONArray) f.get(DataLog.getInstance());
    }

    /** The last value logged, checked to belong to the given event. */
    private static Object value(int eventId) throws Exception {
        // With nothing logged yet, this asks for index -1, and getJSONObject throws.
        JSONObject last = log().getJSONObject(log().length() - 1);
        assertEquals(eventId, last.getInt("event_id"));
        JSONArray values = last.getJSONArray("values");
        return values.getJSONObject(values.length() - 1).get("value");
    }

    private static void idle(long millis) {
        // Moves Robolectric's clock forward by millis and runs whatever falls due; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static File upload(String folder, String name) {
        int sid = Project.getInstance().getSessionId();
        // For example, with session 5, "picture_112_SID.jpg" in IMAGES becomes
        // uploads/5/IMAGES/picture_112_5.jpg.
        return new File(TestSupport.server(), "uploads/" + sid + "/" + folder + "/" + name.replace("SID", "" + sid));
    }

    private static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Calls every callback registered on the fake holder, as a real surface coming up would;
        // the camera screens attach their preview from here.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
    }

    private static void surfaceDestroyed(SurfaceView view) {
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
        }
    }

    private static void touch(View v, int action, float x) {
        // The touch lands at x and the view's vertical middle, with down time 0 and the current
        // uptime as event time.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
    }

    /** A finger's tap: the click it makes runs when the main looper next goes on. */
    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1);
        touch(v, MotionEvent.ACTION_UP, 1);
    }

    /** Takes the session's screens away while the activity stays, as a switch to another screen does. */
    private void leave() {
        // commitNow removes EventsFragment at once, so screen() returns null straight after.
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
    }

    /** Keeps the stub server busy with a request whose body has not come yet, until closed. */
    private static Socket hold() throws IOException {
        Socket s = new Socket("127.0.0.1", URI.create(System.getProperty("idinsights.host")).getPort());
        // Content-Length announces 9 body bytes and none are sent, so the request stays unfinished
        // until the socket closes. Callers use try-with-resources to end it.
        s.getOutputStream().write("POST /api/ping HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".getBytes(UTF_8));
        s.getOutputStream().flush();
        return s;
    }

    @Test
    public void textListLogsTheTappedAnswer() throws Exception {
        RecyclerView answers = child(show("{}", 101)).getView().findViewById(R.id.answers);
        // Row 1 of event 103's sibling list, event 101, is the second answer in the stored data,
        // and it is logged as value 2.
        assertEquals("A few times a week", ((TextView) answers.getChildAt(1).findViewById(R.id.answer)).getText());
        answers.getChildAt(1).findViewById(R.id.answer).performClick();
        assertEquals(2, value(101));
    }

    @Test
    public void textScaleLogsTheAnswerUnderTheThumb() throws Exception {
        View v = child(show("{}", 102)).getView();
        View slider = v.findViewById(R.id.slider);
        ViewGroup ticks = v.findViewById(R.id.tick_marks);
        assertEquals("5", ((TextView) ticks.getChildAt(4)).getText());
        // A touch one pixel inside the right edge puts the thumb on the fifth and last tick,
        // labelled "5", which is logged as 5.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() - 1);
        v.findViewById(R.id.submit).performClick();
        assertEquals(5, value(102));
    }

    @Test
    public void textGridLogsTheTappedAnswer() throws Exception {
        RecyclerView answers = child(show("{}", 103)).getView().findViewById(R.id.answers);
        // With no GRID_COLUMN_COUNT patch, the grid uses event 103's stored column count of 2.
        assertEquals(2, ((GridLayoutManager) answers.getLayoutManager()).getSpanCount());
        answers.getChildAt(3).findViewById(R.id.answer).performClick();
        assertEquals(4, value(103));
    }

    @Test
    public void plainTextShowsTheQuestionAlone() throws Exception {
        Fragment text = show("{attrs:{SHOW_ANSWERS_AS:'TEXT'}}", 101);
        // With SHOW_ANSWERS_AS 'TEXT' there is no nested answer screen, yet the session has
        // started and nothing is logged.
        assertNull(child(text));
        assertTrue(started());
        assertEquals("How often do you drink coffee?", ((TextView) main.findViewById(R.id.question)).getText());
        assertEquals(0, log().length());
    }

    @Test
    public void textGroupLogsOneValuePerMember() throws Exception {
        // show() returns the group screen itself, not a child, since the group's rows hold the
        // answers.
        View v = show("{}", 104, 105).getView();
        assertEquals("About the package", ((TextView) main.findViewById(R.id.question)).getText());
        RecyclerView rows = v.findViewById(R.id.recycler_view);
        ((Spinner) rows.getChildAt(0).findViewById(R.id.spinner)).setSelection(1);
        // Lets the spinner's selection callback run; it fires only once the looper moves.
        idle(50);
        View slider = rows.getChildAt(1).findViewById(R.id.slider);
        touch(slider, MotionEvent.ACTION_DOWN, 1);
        v.findViewById(R.id.submit).performClick();
        // The first log entry holds the list row's answer: selection 1 gives value 2. The scale
        // row touched at its left edge gives 1 for event 105.
        assertEquals(2, log().getJSONObject(0).getJSONArray("values").getJSONObject(0).getInt("value"));
        assertEquals(1, value(105));
    }

    @Test
    public void textGroupRowsScrolledBackKeepTheirAnswersAndLooks() throws Exception {
        // Ten rows alternating list and scale, enough for scrolling to the end and back to rebind
        // rows from recycled views.
        View v = show("{}", 104, 105, 104, 105, 104, 105, 104, 105, 104, 105).getView();
        RecyclerView rows = v.findViewById(R.id.recycler_view);
        ((Spinner) rows.getChildAt(0).findViewById(R.id.spinner)).setSelection(1);
        idle(50);
        touch(rows.getChildAt(1).findViewById(R.id.slider), MotionEvent.ACTION_DOWN, 1);
        rows.scrollBy(0, 5000);
        idle(50);
        rows.scrollBy(0, -5000);
        // the rows bound again get their tick labels in the next layout pass
        rows.requestLayout();
        idle(50);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Even adapter positions are the list rows (104) and odd ones are the scale rows
            // (105), matching the order passed to show().
            boolean list = rows.getChildAdapterPosition(row) % 2 == 0;
            assertEquals(list ? View.VISIBLE : View.GONE, row.findViewById(R.id.spinner).getVisibility());
            assertEquals(list ? View.GONE : View.VISIBLE, row.findViewById(R.id.scale).getVisibility());
            if (!list) {
                assertEquals(5, ((ViewGroup) row.findViewById(R.id.tick_marks)).getChildCount());
            }
        }
        v.findViewById(R.id.submit).performClick();
        // Answers set before scrolling still reach the log, in row order: 2 from the list and 1
        // from the scale.
        assertEquals(2, log().getJSONObject(0).getJSONArray("values").getJSONObject(0).getInt("value"));
        assertEquals(1, log().getJSONObject(1).getJSONArray("values").getJSONObject(0).getInt("value"));
    }

    @Test
    public void textAnswersKeepTheirOrderAndLogTheirOwnValues() throws Exception {
        View v = child(show("{answers:[{answer:'Low',value:7},{answer:'Mid',value:0},{answer:'High',value:3},"
                + "{answer:'Top',value:9}]}", 102)).getView();
        ViewGroup ticks = v.findViewById(R.id.tick_marks);
        for (int i = 0; i < 4; i++) {
            // Tick labels follow the order the answers are given in, not their values.
            assertEquals(new String[] {"Low", "Mid", "High", "Top"}[i], ((TextView) ticks.getChildAt(i)).getText());
        }
        // untouched, the thumb rests on the upper middle answer
        v.findViewById(R.id.submit).performClick();
        // Four answers have no single middle; the thumb starts at index 2, "High", so value 3 is
        // logged and not the index.
        assertEquals(3, value(102));
    }

    @Test
    public void gridColumnsAreClampedToOneToFour() throws Exception {
        RecyclerView answers = child(show("{attrs:{GRID_COLUMN_COUNT:7}}", 103)).getView().findViewById(R.id.answers);
        // A patched count of 7 is limited to 4 columns.
        assertEquals(4, ((GridLayoutManager) answers.getLayoutManager()).getSpanCount());
        // A second show() in the same test needs a fresh stub state first.
        TestSupport.reset();
        answers = child(show("{attrs:{GRID_COLUMN_COUNT:0}}", 103)).getView().findViewById(R.id.answers);
        // A patched count of 0 is raised to 1 column.
        assertEquals(1, ((GridLayoutManager) answers.getLayoutManager()).getSpanCount());
    }

    @Test
    public void imageWithTimerEndsAfterItsDuration() throws Exception {
        // 3000 ms is the timer of event 106 as stored, with no patch.
        assertImageEndsAfter("{}", 3000);
    }

    @Test
    public void imageTimerInOtherUnitsIsMillisecondsOfAtLeast100() throws Exception {
        // A timer given in milliseconds is taken as milliseconds, and 50 is raised to the 100 ms
        // floor.
        assertImageEndsAfter("{attrs:{IMAGE_TIMER_IN:'MILLISECONDS',IMAGE_DURATION:50}}", 100);
    }

    /**
     * Shows the image after an open answer, moving the clock 1 ms at a time (frames held) until it
     * appears, and checks the event ends no sooner and no later than millis after that.
     */
    private void assertImageEndsAfter(String patch, long millis) throws Exception {
        // The open question comes first, so the image screen starts on the submit click while the
        // clock is under the test's control.
        View v = show(patch, 110, 106).getView();
        ((EditText) v.findViewById(R.id.answer)).setText("fine");
        ShadowChoreographer.setPaused(true);
        v.findViewById(R.id.submit).performClick();
        // The loop sleeps 10 ms of real time so the image can load in the background, then moves
        // the clock 1 ms. It stops once DataLog has a current event, or after 10 s.
        long before = 0, end = System.currentTimeMillis() + 10000;
        // If started() never turns true, the loop ends at the real-time limit and the assertions
        // below fail.
        while (!started() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            before = SystemClock.uptimeMillis();
            idle(1);
        }
        long after = SystemClock.uptimeMillis();
        // The timer started somewhere in the last 1 ms step, between before and after. For
        // example, with before = 5000, after = 5001 and millis 3000, this idles to 7999, where
        // only the open answer may be logged.
        idle(before + millis - 1 - after);
        assertEquals(1, log().length());
        // Then the clock moves on to after + millis (8001 in that example), by which time the
        // image must have ended.
        idle(after + millis - SystemClock.uptimeMillis());
        assertEquals("image over", value(106));
    }

    @Test
    public void productImageWithSubmitEndsOnSubmit() throws Exception {
        View submit = show("{attrs:{IMAGE_HAS_TIMER:0,USE_PRODUCT_IMAGE:1}}", 106).getView().findViewById(R.id.submit);
        // Without a timer, the submit button shows only once the product image has loaded.
        TestSupport.waitFor(() -> submit.getVisibility() == View.VISIBLE, 10000);
        submit.performClick();
        assertEquals("image over", value(106));
    }

    @Test
    public void imageThatFailsToLoadIsLoggedAsAnError() throws Exception {
        show("{attrs:{IMAGE:'images/missing.png'}}", 106);
        // A failed load moves on to the open question, logging an error value and showing a toast.
        TestSupport.waitFor(() -> screen() instanceof EventOpenEndedFragment, 10000);
        assertTrue(value(106).toString().startsWith("image ERROR:"));
        assertEquals("Error while loading image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageLeftBeforeItsTimeEndsDoesNothingMore() throws Exception {
        show("{}", 106);
        TestSupport.waitFor(EventScreensTest::started, 10000);
        leave();
        // 3000 ms is event 106's own duration, so a timer still running would log by now.
        idle(3000);
        assertEquals(0, log().length());
    }

    @Test
    public void imagesLeftWhileLoadingDoNothingMore() throws Exception {
        for (int image : new int[] {106, 107}) {
            // Each pass starts a fresh session, for event 106 and then 107.
            TestSupport.reset();
            View v = show("{attrs:{IMAGE:'images/missing.png'}}", 110, image).getView();
            ((EditText) v.findViewById(R.id.answer)).setText("fine");
            Dialog loading;
            try (Socket busy = hold()) {
                // While hold()'s socket is open the stub server is busy, so the image is still
                // loading when the screen is left.
                v.findViewById(R.id.submit).performClick();
                TestSupport.waitFor(() -> !(screen() instanceof EventOpenEndedFragment), 10000);
                // Gives the loading dialog time to show so it can be captured below.
                idle(100);
                loading = ShadowDialog.getLatestDialog();
                leave();
            }
            // The dialog must still close after the screen has gone, and the last entry logged is
            // the open answer alone.
            TestSupport.waitFor(() -> !loading.isShowing(), 10000);
            assertEquals("fine", value(110));
        }
    }

    @Test
    public void imageScrollLogsTheScrollTrace() throws Exception {
        View v = show("{}", 107).getView();
        View submit = v.findViewById(R.id.submit);
        TestSupport.waitFor(() -> submit.getVisibility() == View.VISIBLE, 10000);
        idle(50);
        ScrollView scroll = v.findViewById(R.id.scrollView);
        // The log records scrolls on a touch ending, so each scrollTo is followed by ACTION_UP and
        // then time for the trace to be taken.
        scroll.scrollTo(0, 100);
        touch(scroll, MotionEvent.ACTION_UP, 10);
        idle(300);
        // the bottom of the image is 100 %
        scroll.scrollTo(0, 100000);
        touch(scroll, MotionEvent.ACTION_UP, 10);
        idle(300);
        submit.performClick();
        // Each entry is a percentage and a number joined by "_", and entries are separated by "!":
        // 0 at the start, 4 after 100 px, and 100 at the bottom. The first argument prints the
        // trace if the match fails.
        assertTrue(value(107).toString(), value(107).toString().matches("0_\\d+!4_\\d+!100_\\d+"));
    }

    @Test
    public void videoIsPlayedToTheEnd() throws Exception {
        VideoView video = show("{}", 108).getView().findViewById(R.id.video);
        // The clip path from the event data is resolved against the stub server's host.
        assertEquals(System.getProperty("idinsights.host") + "/storage/videos/clip.mp4", shadowOf(video).getVideoURIString());
        // the player prepares, plays and finishes the clip
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Preparing the clip starts playback but logs nothing; only completion logs a value.
        assertEquals(0, log().length());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("video over", value(108));
    }

    @Test
    public void videoThatFailsIsLoggedAsAnErrorOnce() throws Exception {
        VideoView video = show("{}", 108).getView().findViewById(R.id.video);
        // as VideoView does: an error its listener leaves unhandled gets a dialog whose button completes the video
        if (!shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        // Runs anything the error handling posted before the log is checked.
        idle(0);
        assertEquals("Error while loading video", value(108));
        // After the error the session moves on to the open question.
        assertTrue(screen() instanceof EventOpenEndedFragment);
    }

    @Test
    public void youTubeVideoIsSkippedWithAToast() throws Exception {
        show("{attrs:{USE_YOUTUBE_VIDEO:1}}", 108);
        // A YouTube video is skipped: the toast is shown and nothing is logged for event 108.
        assertEquals("cant play youtube videos yet", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof EventOpenEndedFragment);
        assertEquals(0, log().length());
    }

    @Test
    public void linkShowsThePageUntilFinish() throws Exception {
        View v = show("{}", 109).getView();
        WebView web = v.findViewById(R.id.webView);
        // The page path is resolved against the stub server's host, as the video path is.
        assertEquals(System.getProperty("idinsights.host") + "/storage/pages/product.html", shadowOf(web).getLastLoadedUrl());
        v.findViewById(R.id.finish).performClick();
        assertEquals("finish", value(109));
    }

    @Test
    public void openAnswerIsLoggedAndRefusedEmptyWhenRequired() throws Exception {
        View v = show("{attrs:{OPEN_ENDED_REQUIRED:0}}", 110, 110).getView();
        ((EditText) v.findViewById(R.id.answer)).setText("   ");
        v.findViewById(R.id.submit).performClick();
        // The first 110 keeps its stored attrs, and whitespace alone is refused there with a toast
        // and no log entry.
        assertEquals("You must enter answer", ShadowToast.getTextOfLatestToast());
        assertEquals(0, log().length());
        ((EditText) v.findViewById(R.id.answer)).setText(" Less sugar ");
        v.findViewById(R.id.submit).performClick();
        // The answer is trimmed before it is logged.
        assertEquals("Less sugar", value(110));
        // Lets the next screen, the patched 110 whose answer is optional, replace this one.
        idle(0);
        screen().getView().findViewById(R.id.submit).performClick();
        // With no answer required, an empty submit logs the empty string.
        assertEquals("", value(110));
    }

    @Test
    public void speechLogsItsProbabilitiesAndUploadsTheRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a 440 Hz tone stands in for the voice at the microphone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the tone carries on from one buffer to the
            // next.
            int t;

            @Override
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    // A sine of amplitude 3000 at 440 Hz, sampled at 44100 Hz.
                    a[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * t / 44100));
                }
                try {
                    // Paces the reads so the recording runs about as long as the test waits.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        View startStop = show("{}", 111).getView().findViewById(R.id.startStop);
        startStop.performClick();
        // Real time for the recording thread to gather samples before the stop click.
        Thread.sleep(100);
        startStop.performClick();
        double sum = 0;
        for (String p : value(111).toString().split("_")) {
            double v = Double.parseDouble(p);
            // Each part must lie between 0 and 1 with at most three decimals.
            assertTrue(p, v >= 0 && v <= 1 && Math.abs(v * 1000 - Math.round(v * 1000)) < 1e-6);
            sum += v;
        }
        // The parts are rounded to thousandths, so their sum may miss 1 by a little; for example,
        // 0.333 three times gives 0.999, within the 0.003 allowed.
        assertEquals(1, sum, 0.003);
        File wav = upload("SPEECH", "speech_SID_111.wav");
        TestSupport.waitFor(wav::exists, 10000);
        // A WAV file starts with the RIFF tag.
        assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, UTF_8));
    }

    @Test
    public void cameraTakesOnePhotoAndUploadsIt() throws Exception {
        View v = show("{}", 112).getView();
        // The camera is opened and its preview attached only when the surface comes up.
        surfaceCreated(v.findViewById(R.id.surface));
        v.findViewById(R.id.take).performClick();
        // "picture taken" is checked only after 800 ms of clock, so the value is in the log by
        // then.
        idle(800);
        assertEquals("picture taken", value(112));
        File jpg = upload("IMAGES", "picture_112_SID.jpg");
        TestSupport.waitFor(jpg::exists, 10000);
        // The upload holds exactly the six bytes JpegCamera hands back.
        assertEquals(6, jpg.length());
    }

    @Test
    public void cameraIsClosedWithItsSurfaceAndTakesOnePhotoForTwoTaps() throws Exception {
        Fragment f = show("{}", 112);
        SurfaceView surface = f.getView().findViewById(R.id.surface);
        surfaceCreated(surface);
        // The fragment's field "camera" holds an object whose own field "camera" is the device
        // Camera.
        Field easy = f.getClass().getDeclaredField("camera");
        easy.setAccessible(true);
        Field device = easy.get(f).getClass().getDeclaredField("camera");
        device.setAccessible(true);
        Camera first = (Camera) device.get(easy.get(f));
        // the app goes to the background and comes back
        surfaceDestroyed(surface);
        // Destroying the surface must release the camera that was opened with it.
        assertTrue(shadowOf(first).isReleased());
        surfaceCreated(surface);
        View take = f.getView().findViewById(R.id.take);
        tap(take);
        idle(0);
        // The second tap comes after the first tap's click has run, and the screen still ends with
        // one picture logged and the open question showing.
        tap(take);
        idle(800);
        assertEquals("picture taken", value(112));
        assertTrue(screen() instanceof EventOpenEndedFragment);
    }

    @Test
    public void cameraLeftRightAfterItsPhotoStillKeepsIt() throws Exception {
        View v = show("{}", 112).getView();
        surfaceCreated(v.findViewById(R.id.surface));
        v.findViewById(R.id.take).performClick();
        // The screen is taken away right after the shot, before any time passes.
        leave();
        idle(800);
        assertEquals("picture taken", value(112));
    }

    @Test
    public void cameraWhosePreviewFailsSaysSoAndOffersNoPhoto() throws Exception {
        JpegCamera.previewFails = true;
        View v = show("{}", 112).getView();
        surfaceCreated(v.findViewById(R.id.surface));
        assertEquals(View.VISIBLE, v.findViewById(R.id.cam_unavail).getVisibility());
        // With the preview failed, the take button stays hidden but keeps its space.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.take).getVisibility());
    }

    /** The video event's screen, on a device with a back and a front camera. */
    private View cameraVideo() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        // A new CameraInfo faces back by default, so id 0 is the back camera and id 1 the front
        // one.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // A 480p profile, 640x480, registered for camera 0.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        return show("{}", 113).getView();
    }

    @Test
    public void cameraVideoRecordsUpTo30SecondsAndUploadsIt() throws Exception {
        View v = cameraVideo();
        v.findViewById(R.id.change_camera).performClick();
        // The switch must open camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        v.findViewById(R.id.capture_camera).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.change_camera).getVisibility());
        // what the recorder writes
        Files.write(MyFile.getVideoFile(Project.getInstance().getSessionId(), 113).toPath(), new byte[] {1, 2, 3});
        idle(29000);
        // The timer shows elapsed time over the 30 s limit.
        assertEquals("00:29/00:30", ((TextView) v.findViewById(R.id.timer)).getText().toString());
        idle(1000);
        // At 30 s recording stops by itself. This is long past FrameRecorder's 100 ms, so the stop
        // succeeds and the clip is logged.
        assertEquals("video captured", value(113));
        TestSupport.waitFor(() -> screen() instanceof EventOpenEndedFragment, 10000);
        // The uploaded file is the three bytes written above.
        assertEquals(3, upload("VIDEOS", MyFile.getVideoFileName(Project.getInstance().getSessionId(), 113)).length());
    }

    @Test
    public void cameraVideoPausedWhileRecordingRecordsAnewAfterResume() throws Exception {
        View capture = cameraVideo().findViewById(R.id.capture_camera);
        capture.performClick();
        new Instrumentation().callActivityOnPause(main);
        // Time passed while paused must not count toward the 30 s limit or log the clip.
        idle(30000);
        assertEquals(0, log().length());
        new Instrumentation().callActivityOnResume(main);
        idle(0);
        // After resume a new recording starts, and 1000 ms later it can stop and be logged.
        capture.performClick();
        idle(1000);
        capture.performClick();
        assertEquals("video captured", value(113));
    }

    @Test
    public void cameraVideoStoppedRightAfterItsStartGoesOnWithoutUploading() throws Exception {
        View capture = cameraVideo().findViewById(R.id.capture_camera);
        capture.performClick();
        // No clock moves between the clicks, so FrameRecorder's stop throws. The screen still goes
        // on to the open question, and no video is uploaded.
        capture.performClick();
        TestSupport.waitFor(() -> screen() instanceof EventOpenEndedFragment, 10000);
        assertFalse(upload("VIDEOS", MyFile.getVideoFileName(Project.getInstance().getSessionId(), 113)).exists());
    }

    @Test
    public void cameraVideoLeftWhileUploadingDoesNothingMore() throws Exception {
        View capture = cameraVideo().findViewById(R.id.capture_camera);
        capture.performClick();
        Files.write(MyFile.getVideoFile(Project.getInstance().getSessionId(), 113).toPath(), new byte[] {1, 2, 3});
        idle(1000);
        capture.performClick();
        // The dialog shown once the stop click starts the upload.
        Dialog uploading = ShadowDialog.getLatestDialog();
        leave();
        TestSupport.waitFor(() -> !uploading.isShowing(), 10000);
        // Leaving does not cut the upload short; the file still arrives whole.
        assertEquals(3, upload("VIDEOS", MyFile.getVideoFileName(Project.getInstance().getSessionId(), 113)).length());
    }

    private static boolean started() {
        try {
            Field f = DataLog.class.getDeclaredField("current");
            f.setAccessible(true);
            // DataLog has a current event once the session's first event has begun.
            return f.get(DataLog.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked, so started declares no exception and can be passed as
            // EventScreensTest::started.
            throw new RuntimeException(e);
        }
    }
}
