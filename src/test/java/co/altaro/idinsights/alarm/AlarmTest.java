/*
 * Tests the Alarm receiver's reminders, with the app marked as not running. A notification is
 * posted only while the stored breakpoint for that project and respondent holds the alarm's own
 * session id. Tapping the notification opens SplashActivity with the alarm's project code and
 * respondent code. When no breakpoint is stored, the breakpoint readers return 0 or an empty
 * string. Each test calls DBAdapter.init before it uses DBAdapter.getInstance().
 */
package co.altaro.idinsights.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.activity.SplashActivity;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void remindsOnlyWhileTheSessionsBreakpointIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapter.init(context);
        // Every onReceive call below runs with the app flagged as not running.
        MyApp.setAppRunning(false);
        Intent alarm = new Intent(context, Alarm.class).putExtra(Alarm.PROJECT_ID, 1).putExtra(Alarm.RESPONDENT_ID, 1)
                .putExtra(Alarm.SESSION_ID, 7).putExtra(Alarm.PROJECT_CODE, "PRJ001")
                .putExtra(Alarm.RESPONDENT_CODE, "RESP01").putExtra(Alarm.MESSAGE, "Time to go on.");
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

        // The first alarm arrives with no breakpoint stored, and the second while the stored
        // breakpoint points at session 8 instead of the alarm's 7; neither may notify.
        new Alarm().onReceive(context, alarm);
        DBAdapter.getInstance().Breakpoint().insert(1, 1, 8, 101);
        new Alarm().onReceive(context, alarm);
        assertEquals(0, notifications.size());

        // The breakpoint is removed before re-inserting so that the stored row for (1, 1) now
        // carries session 7, which matches the alarm.
        DBAdapter.getInstance().Breakpoint().delete(1, 1);
        DBAdapter.getInstance().Breakpoint().insert(1, 1, 7, 101);
        new Alarm().onReceive(context, alarm);
        Notification shown = notifications.getAllNotifications().get(0);
        // Only the start of the text is fixed: the alarm's MESSAGE followed by " (Ended at ", with
        // the time left unchecked.
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Time to go on. (Ended at "));
        // The content intent's saved Intent is what a tap would launch; its target and extras come
        // from the alarm's PROJECT_CODE and RESPONDENT_CODE.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("PRJ001", open.getStringExtra("PROJECT_CODE"));
        assertEquals("RESP01", open.getStringExtra("RESPONDENT_CODE"));

        // With the breakpoint gone, the same alarm adds nothing, so the count stays at the single
        // earlier notification.
        DBAdapter.getInstance().Breakpoint().delete(1, 1);
        new Alarm().onReceive(context, alarm);
        assertEquals(1, notifications.size());
    }

    @Test
    public void aLaterReminderOpensWithItsOwnCodes() {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapter.init(context);
        MyApp.setAppRunning(false);
        // Two breakpoints are stored: project 1 and respondent 1 at session 7, and project 2 and
        // respondent 2 at session 9. Each alarm in the loop below matches one of them.
        DBAdapter.getInstance().Breakpoint().insert(1, 1, 7, 101);
        DBAdapter.getInstance().Breakpoint().insert(2, 2, 9, 201);
        // Each row holds the id used for both project and respondent, then the session id, the
        // project code and the respondent code; both alarms therefore pass the breakpoint check.
        for (String[] codes : new String[][] {{"1", "7", "PRJ001", "RESP01"}, {"2", "9", "PRJ002", "RESP02"}}) {
            new Alarm().onReceive(context, new Intent(context, Alarm.class).putExtra(Alarm.PROJECT_ID, Integer.parseInt(codes[0]))
                    .putExtra(Alarm.RESPONDENT_ID, Integer.parseInt(codes[0])).putExtra(Alarm.SESSION_ID, Integer.parseInt(codes[1]))
                    .putExtra(Alarm.PROJECT_CODE, codes[2]).putExtra(Alarm.RESPONDENT_CODE, codes[3]).putExtra(Alarm.MESSAGE, "Go on."));
        }
        // The notification at index 0 must open with the later alarm's codes, PRJ002/RESP02, not
        // the first alarm's.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("PRJ002", open.getStringExtra("PROJECT_CODE"));
        assertEquals("RESP02", open.getStringExtra("RESPONDENT_CODE"));
    }

    @Test
    public void breakpointReadersGiveNothingWhenNoBreakpointIsStored() {
        DBAdapter.init(RuntimeEnvironment.getApplication());
        DBAdapter.getInstance().Breakpoint().insert(1, 1, 7, 101);
        // A breakpoint exists for (1, 1) but not for (1, 2), so each reader falls back to 0, 0 and
        // "".
        assertEquals(0, DBAdapter.getInstance().Breakpoint().getSessionId(1, 2));
        assertEquals(0, DBAdapter.getInstance().Breakpoint().getEventId(1, 2));
        assertEquals("", DBAdapter.getInstance().Breakpoint().getTimestamp(1, 2));
    }
}
