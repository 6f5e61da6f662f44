package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.database.DBModels.OfflineSessionLog;
import co.altaro.idinsights.database.DBModels.OnlineSessionLog;
import co.altaro.idinsights.server.MyFile;

/** SplashActivity's upload of what was kept on the device, and what it marks as sent. */
@RunWith(RobolectricTestRunner.class)
public class SplashUploadTest {

    private File data;
    private DBAdapter db;

    @Before
    public void setUp() {
        TestSupport.reset();
        data = TestSupport.server();
        DBAdapter.init(RuntimeEnvironment.getApplication());
        db = DBAdapter.getInstance();
    }

    /** The events file of a session, where the app keeps it. */
    private static void write(int session, boolean offline, String text) throws Exception {
        File f = MyFile.getEventsFile(session, offline);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private String read(String path) throws Exception {
        File f = new File(data, path);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void uploadsFinishedSessionsAndAttributesMarksWhatWentAndGoesOn() throws Exception {
        // Finished offline session of OFFR02; one of a respondent the server refuses; an unfinished one.
        int sent = db.Session().createSession(10, 102, 11, 1);
        db.Session().endSession(sent);
        write(sent, true, "offline events " + sent);
        int refused = db.Session().createSession(10, 999, 11, 1);
        db.Session().endSession(refused);
        write(refused, true, "refused");
        db.Session().createSession(10, 102, 12, 1);
        // Online sessions: one with its events file, one with no files.
        db.OnlineSession().createSession(1, 7001);
        write(7001, false, "online events");
        db.OnlineSession().createSession(1, 7002);
        db.Attribute().insert(102, new org.json.JSONArray("[{\"attribute_id\":11,\"answers\":[3]}]"));
        int sessions = count("sessions.json"), attributes = count("attributes.json");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 10000);
        assertEquals(PermissionActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // One start_session for OFFR02 (the unfinished session was dropped), its file under the new id.
        assertEquals(sessions + 1, count("sessions.json"));
        Matcher m = Pattern.compile("\"id\":\\s*(\\d+),\\s*\"project_id\":\\s*10,\\s*\"respondent_id\":\\s*102")
                .matcher(read("sessions.json"));
        String id = null;
        while (m.find()) {
            id = m.group(1);
        }
        assertEquals("offline events " + sent, read("uploads/" + id + "/EVENTS/events.txt"));
        assertEquals("online events", read("uploads/7001/EVENTS/events.txt"));
        assertEquals(attributes + 1, count("attributes.json"));

        // Marked sent: what the server took. Still to send: the refused session, the empty online one.
        List<OfflineSessionLog> offline = db.Session().getAll();
        assertEquals(1, offline.size());
        assertEquals(refused, offline.get(0).getId());
        List<OnlineSessionLog> online = db.OnlineSession().getAll();
        assertEquals(1, online.size());
        assertEquals(7002, online.get(0).getSessionId());
        assertTrue(db.Attribute().getAll().isEmpty());
    }

    /** Entries of OFFR02 (id 102) in a data file of the server. */
    private int count(String file) throws Exception {
        return read(file).split("\"respondent_id\":\\s*102\\b", -1).length - 1;
    }

    @Test
    public void attributesAreKeptOnADatabaseUpgradedFromItsFirstVersion() throws Exception {
        // Version 1's attribute_log lacked sent_to_server and created_at.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("idinsights.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE attribute_log (id INTEGER PRIMARY KEY AUTOINCREMENT, respondent_id INTEGER NOT NULL, attributes TEXT NOT NULL)");
        v1.setVersion(1);
        v1.close();
        db.Attribute().insert(102, new JSONArray("[{\"attribute_id\":11,\"answers\":[3]}]"));
        assertEquals(102, db.Attribute().getAll().get(0).getRespondentId());
    }
}
