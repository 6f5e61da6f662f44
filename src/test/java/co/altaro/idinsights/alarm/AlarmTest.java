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
        MyApp.setAppRunning(false);
        Intent alarm = new Intent(context, Alarm.class).putExtra(Alarm.PROJECT_ID, 1).putExtra(Alarm.RESPONDENT_ID, 1)
                .putExtra(Alarm.SESSION_ID, 7).putExtra(Alarm.PROJECT_CODE, "PRJ001")
                .putExtra(Alarm.RESPONDENT_CODE, "RESP01").putExtra(Alarm.MESSAGE, "Time to go on.");
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

        new Alarm().onReceive(context, alarm);
        DBAdapter.getInstance().Breakpoint().insert(1, 1, 8, 101);
        new Alarm().onReceive(context, alarm);
        assertEquals(0, notifications.size());

        DBAdapter.getInstance().Breakpoint().delete(1, 1);
        DBAdapter.getInstance().Breakpoint().insert(1, 1, 7, 101);
        new Alarm().onReceive(context, alarm);
        Notification shown = notifications.getAllNotifications().get(0);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Time to go on. (Ended at "));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("PRJ001", open.getStringExtra("PROJECT_CODE"));
        assertEquals("RESP01", open.getStringExtra("RESPONDENT_CODE"));

        DBAdapter.getInstance().Breakpoint().delete(1, 1);
        new Alarm().onReceive(context, alarm);
        assertEquals(1, notifications.size());
    }
}
