/*
 * Runs MainActivity through whole sessions against the stub server that TestSupport.server()
 * starts. The server's data folder holds sessions.json and uploads under uploads/<session
 * id>/<kind>/. Most tests log in through main(), press start on the home and session screens, and
 * check which fragment fills R.id.container. Between them they cover uploads, the server's ended
 * mark, test mode, breakpoints with reminders and resume, calibration time, screen capture through
 * the recorder service, and the exit dialogs.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.dialog.ExitDialog;
import co.altaro.idinsights.fragment.BreakpointMessageFragment;
import co.altaro.idinsights.fragment.CalibrationFragment;
import co.altaro.idinsights.fragment.EndFragment;
import co.altaro.idinsights.fragment.EventFragments.EventTextFragment;
import co.altaro.idinsights.fragment.EventsFragment;
import co.altaro.idinsights.fragment.MainFragment;
import co.altaro.idinsights.fragment.PolarFragment;
import co.altaro.idinsights.fragment.SessionFragment;
import co.altaro.idinsights.screenrecorder.ScreenRecorderService;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.MyUrl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File data;

    @Before
    public void setUp() {
        TestSupport.reset();
        data = TestSupport.server();
    }

    /** Logs in, answers PRJ001's two attribute pages when they come, and starts MainActivity. */
    private static MainActivity main(String project, String respondent) {
        // For PRJ001 login lands on AttributeActivity. The two onSelected calls answer its pages
        // (page 1 choice 1, page 2 choices 1 and 2), and MainActivity is then built from the
        // intent that activity started.
        Activity a = TestSupport.login(project, respondent);
        if (a instanceof AttributeActivity) {
            ((AttributeActivity) a).onSelected(1, new int[]{1});
            ((AttributeActivity) a).onSelected(2, new int[]{1, 2});
            a = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        }
        TestSupport.waitFor(() -> true, 0);
        return (MainActivity) a;
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Home and session screens' start buttons, up to the events. */
    private static void start(MainActivity main) {
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof SessionFragment, 2000);
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EventsFragment, 5000);
    }

    /** Answers the TEXT event on screen with the value 1. */
    private static void answer(MainActivity main) {
        ((EventTextFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.container)).onSingleValue(1);
        TestSupport.waitFor(() -> true, 0);
    }

    private String sessions() throws Exception {
        File f = new File(data, "sessions.json");
        // A missing file reads as "", which ended() cannot parse and so treats as not ended.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private boolean ended(int sid) {
        try {
            JSONArray all = new JSONObject(sessions()).getJSONArray("sessions");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("id") == sid) {
                    // A session counts as ended once its "ended" key is not null; an unknown id or
                    // an unreadable file gives false, so waitFor polls again.
                    return !all.getJSONObject(i).isNull("ended");
                }
            }
        } catch (Exception e) {
            // read while the server writes it: try again
        }
        return false;
    }

    @Test
    public void sessionRunsFromHomeToEndAndUploadsItsFiles() throws Exception {
        MainActivity main = main("PRJ002", "RESP02");
        assertTrue(screen(main) instanceof MainFragment);
        assertEquals("Quick survey", text(main, R.id.name));
        assertEquals("Two questions, no attributes and no devices.", text(main, R.id.description));
        // The logo arrives asynchronously, so its drawable is waited for.
        TestSupport.waitFor(() -> ((ImageView) main.findViewById(R.id.logo)).getDrawable() != null, 5000);
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof SessionFragment, 2000);
        assertEquals("Quick survey", text(main, R.id.name));
        // A hidden product layout and a devices text ending in " - " show that PRJ002 has no
        // product and no device.
        assertEquals(View.GONE, main.findViewById(R.id.product_layout).getVisibility());
        assertTrue(text(main, R.id.devices).endsWith(" - "));
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EventsFragment, 5000);
        int sid = Project.getInstance().getSessionId();
        // A real respondent gets a positive session id; test mode keeps 0.
        assertTrue(sid > 0);
        assertEquals("Did you sleep well?", text(main, R.id.question));
        answer(main);
        ((TextView) main.findViewById(R.id.answer)).setText("Nice");
        main.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EndFragment, 5000);

        // The events file written for this session must reach the server byte for byte as
        // EVENTS/events.txt, holding event 201 with the typed value.
        String events = new String(Files.readAllBytes(
                MyFile.getEventsFile(sid, false).toPath()));
        assertTrue(events, events.contains("\"event_id\":201") && events.contains("\"value\":\"Nice\""));
        File up = new File(data, "uploads/" + sid + "/EVENTS/events.txt");
        TestSupport.waitFor(up::exists, 5000);
        assertEquals(events, new String(Files.readAllBytes(up.toPath())));
        TestSupport.waitFor(() -> ended(sid), 5000);
    }

    @Test
    public void startReplyAfterTheActivityIsGoneIsDropped() {
        // main() only logs in; a second MainActivity is built so its controller can drive the
        // lifecycle.
        main("PRJ002", "RESP02");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(c.get()) instanceof SessionFragment, 2000);
        boolean[] answered = new boolean[1];
        // The flag uses |=, so it stays set once the session request has finished, whatever
        // requests finish later.
        MyApp.getInstance().getRequestQueue().addRequestFinishedListener(r -> answered[0] |= r.getUrl().equals(MyUrl.GET_SESSION));
        c.get().findViewById(R.id.start).performClick();
        // The activity is destroyed before the reply comes; the test passes if the late reply then
        // arrives without breaking anything.
        c.pause().stop().destroy();
        TestSupport.waitFor(() -> answered[0], 5000);
    }

    @Test
    public void testModeWritesAndSendsNothing() throws Exception {
        MainActivity main = main("PRJ001", "TEST01");
        start(main);
        // TEST01 runs in test mode, so the session id stays 0.
        assertEquals(0, Project.getInstance().getSessionId());
        answer(main);
        TestSupport.waitFor(() -> screen(main) instanceof BreakpointMessageFragment, 2000);
        main.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EndFragment, 2000);
        // Nothing is written locally or uploaded, and sessions.json gains no entry with
        // respondent_id 2; (?s) lets . span lines, and \b keeps 2 from matching 20.
        assertFalse(MyFile.getEventsFile(0, false).exists());
        assertFalse(new File(data, "uploads/0").exists());
        assertFalse(sessions().matches("(?s).*\"respondent_id\": *2\\b.*"));
    }

    @Test
    public void breakpointEndsThePhaseRemindsAndResumesAtTheNextEvent() throws Exception {
        MainActivity main = main("PRJ001", "RESP01");
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof SessionFragment, 2000);
        // The product is either of two, so both names are accepted.
        assertTrue(text(main, R.id.product_name).matches(".*(Morning Roast|Evening Blend)"));
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EventsFragment, 5000);
        int sid = Project.getInstance().getSessionId();
        long now = System.currentTimeMillis();
        answer(main);
        TestSupport.waitFor(() -> screen(main) instanceof BreakpointMessageFragment, 2000);
        assertEquals("Thank you! This part is done. We will remind you to go on.", text(main, R.id.message));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The reminder is due about 10 s after answering, measured from the time taken just before
        // the answer, within 1 s.
        assertEquals(now + 10000, alarm.triggerAtTime, 1000);
        main.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EndFragment, 2000);

        // Firing the alarm's PendingIntent by hand must show the reminder toast.
        alarm.operation.send();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 2000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Time to go on with the coffee study."));

        // A reset and a new login act as a fresh app start; the dialog offers to resume, and its
        // positive button accepts.
        TestSupport.reset();
        MainActivity again = main("PRJ001", "RESP01");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        again.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(again) instanceof SessionFragment, 2000);
        again.findViewById(R.id.start).performClick();
        // The resumed session first shows the breakpoint screen with the welcome text, then goes
        // on at the next event with the same session id.
        TestSupport.waitFor(() -> screen(again) instanceof BreakpointMessageFragment, 2000);
        assertEquals("Welcome back! Let's go on.", text(again, R.id.message));
        again.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> screen(again) instanceof EventsFragment, 2000);
        assertEquals("How much do you like the taste?", text(again, R.id.question));
        assertEquals(sid, Project.getInstance().getSessionId());
    }

    @Test
    public void resumeAfterABreakpointOnTheLastEventEndsAtOnce() throws Exception {
        MainActivity main = main("PRJ051", "RESP51");
        start(main);
        int sid = Project.getInstance().getSessionId();
        answer(main);
        TestSupport.waitFor(() -> screen(main) instanceof BreakpointMessageFragment, 2000);
        assertEquals("Pause.", text(main, R.id.message));
        // This breakpoint schedules no reminder.
        assertNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        TestSupport.reset();
        MainActivity again = main("PRJ051", "RESP51");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        again.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(again) instanceof SessionFragment, 2000);
        again.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(again) instanceof BreakpointMessageFragment, 2000);
        again.findViewById(R.id.submit).performClick();
        // With no event after the breakpoint, resuming goes straight to the end screen.
        TestSupport.waitFor(() -> screen(again) instanceof EndFragment, 2000);
        // The stored breakpoint no longer reports this session as one to continue.
        assertFalse(DBAdapter.getInstance().Breakpoint().shouldContinueSession(51, 510));
        assertEquals(sid, Project.getInstance().getSessionId());
        // The resumed session is still marked ended on the server, and its events are uploaded.
        TestSupport.waitFor(() -> ended(sid) && new File(data, "uploads/" + sid + "/EVENTS/events.txt").exists(), 5000);
    }

    @Test
    public void calibrationRunsItsTimeWhenTheProjectHasBiometrics() {
        MainActivity main = main("PRJ052", "RESP52");
        main.findViewById(R.id.start).performClick();
        // A project with biometrics first opens the device screen; "without" skips it.
        TestSupport.waitFor(() -> screen(main) instanceof PolarFragment, 2000);
        main.findViewById(R.id.without).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof SessionFragment, 2000);
        // " +" accepts one or more spaces between the label and the product code.
        assertTrue(text(main, R.id.product_name).matches("Product: +BLD-1"));
        assertEquals(View.GONE, main.findViewById(R.id.product_logo).getVisibility());
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof CalibrationFragment, 5000);
        // The screen is still calibrating at 29 s and done by 31 s, so calibration lasts about 30
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(screen(main) instanceof CalibrationFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen(main) instanceof EventsFragment);
    }

    /** Grants the capture asked for and starts the recorder; Robolectric's recorder writes no frames, so the test puts its file. */
    private static ServiceController<ScreenRecorderService> record(MainActivity main) throws Exception {
        Intent ask = shadowOf(main).getNextStartedActivity();
        // Approving the capture request makes the activity start the recorder service, whose
        // intent names the output file.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(main).getNextStartedService();
        ServiceController<ScreenRecorderService> service =
                Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
        Files.write(new File(start.getStringExtra("co.altaro.idinsights.ScreenRecorderService.EXTRA_FILENAME")).toPath(),
                new byte[]{1, 2, 3});
        return service;
    }

    @Test
    public void screenCaptureRecordsTheSessionOrOneEventAndUploadsTheVideo() throws Exception {
        MainActivity main = main("PRJ005", "RESP05");
        start(main);
        int sid = Project.getInstance().getSessionId();
        ServiceController<ScreenRecorderService> service = record(main);
        answer(main);
        // After the last answer the activity sends the recorder another intent; delivering it as
        // start id 2 ends the recording, so the video can upload.
        service.withIntent(shadowOf(main).getNextStartedService()).startCommand(0, 2);
        File up = new File(data, "uploads/" + sid + "/VIDEOS/capture_" + sid + ".mp4");
        // PRJ005 records the whole session, giving one video named capture_<sid>.mp4.
        TestSupport.waitFor(() -> up.exists() && screen(main) instanceof EndFragment, 5000);

        TestSupport.reset();
        MainActivity event = main("PRJ053", "RESP53");
        start(event);
        int sid2 = Project.getInstance().getSessionId();
        service = record(event);
        answer(event);
        // PRJ053 records one event; its video name adds that event's id 5301, and the session goes
        // on to the next question without a new capture request.
        service.withIntent(shadowOf(event).getNextStartedService()).startCommand(0, 2);
        TestSupport.waitFor(() -> "Done?".equals(text(event, R.id.question)), 5000);
        assertTrue(new File(data, "uploads/" + sid2 + "/VIDEOS/capture_" + sid2 + "_5301.mp4").exists());
        assertNull(shadowOf(event).getNextStartedActivity());
    }

    @Test
    public void refusedScreenCaptureStillEndsTheSessionOnTheServer() throws Exception {
        MainActivity main = main("PRJ005", "RESP05");
        start(main);
        int sid = Project.getInstance().getSessionId();
        // A cancelled capture request only shows a toast; no recorder service is started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Screen recording permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedService());
        answer(main);
        // The activity still sends the recorder an intent after the last answer; handling it must
        // not keep the session from ending.
        Robolectric.buildService(ScreenRecorderService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        TestSupport.waitFor(() -> screen(main) instanceof EndFragment, 5000);
        TestSupport.waitFor(() -> ended(sid) && new File(data, "uploads/" + sid + "/EVENTS/events.txt").exists(), 5000);
        // With no recording, no video folder is uploaded.
        assertFalse(new File(data, "uploads/" + sid + "/VIDEOS").exists());
    }

    @Test
    public void backOnHomeAsksToExit() {
        MainActivity main = main("PRJ002", "RESP02");
        // Back on the home screen opens a confirm dialog; its negative button closes it and leaves
        // the activity running.
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> !ask.isShowing(), 1000);
        assertFalse(main.isFinishing());

        // ExitDialog comes from a shared instance and is shown on its own; its yes button is
        // visible, and its no button removes the dialog.
        ExitDialog exit = ExitDialog.getInstance();
        exit.show(main.getSupportFragmentManager(), null);
        TestSupport.waitFor(() -> exit.getView() != null, 2000);
        assertEquals(View.VISIBLE, exit.getView().findViewById(R.id.yesButton).getVisibility());
        exit.getView().findViewById(R.id.noButton).performClick();
        TestSupport.waitFor(() -> !exit.isAdded(), 2000);
    }
}
