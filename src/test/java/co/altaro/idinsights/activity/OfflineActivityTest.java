/*
 * Runs offline mode, as reached from the login screen's offline button, against the stub server's
 * OFF001 project. It covers loading the project and its images onto the device, the stored-project
 * list, requesting respondent codes and reloading, and screens that are recreated or left while a
 * request is in flight. It also covers the respondent list and a full offline session. That
 * session is kept in the local database and events folder; a later SplashActivity start uploads it
 * and clears the local rows. Helpers read the fragment in R.id.container, lay out the RecyclerView
 * to reach its rows, and search dialogs for views by type.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.fragment.EndFragment;
import co.altaro.idinsights.fragment.EventFragments.EventImageScrollFragment;
import co.altaro.idinsights.fragment.EventFragments.EventTextFragment;
import co.altaro.idinsights.fragment.EventsFragment;
import co.altaro.idinsights.fragment.OfflineFragments.LoadAppFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineChooseExistingProjectFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineChooseRespondentFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineCodeFragment;
import co.altaro.idinsights.fragment.OfflineFragments.OfflineOptionsFragment;
import co.altaro.idinsights.fragment.SessionFragment;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.MyUrl;
import co.altaro.idinsights.server.Model.Project;

/** Offline mode from the login screen's "offline" button, against the stub server's OFF001. */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {

    private File data;

    @Before
    public void setUp() {
        TestSupport.reset();
        data = TestSupport.server();
        // A device has an ANDROID_ID; Robolectric has none until it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private static Fragment screen(android.support.v4.app.FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    /** The login screen's offline button, as a user reaches offline mode. */
    private static OfflineActivity open() {
        // OfflineActivity is built from the intent that the offline button started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.offline).performClick();
        return Robolectric.buildActivity(OfflineActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Types the offline code, and again on the loading screen if it is not stored; ends on the options. */
    private static OfflineActivity options() {
        OfflineActivity a = open();
        type(screen(a), R.id.offline_code, "OFF001");
        a.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> true, 0);
        // A code not yet on the device leads to LoadAppFragment, which has its own code field; a
        // stored code goes straight to the options.
        if (screen(a) instanceof LoadAppFragment) {
            type(screen(a), R.id.offline_code, "OFF001");
            a.findViewById(R.id.load_app).performClick();
        }
        TestSupport.waitFor(() -> screen(a) instanceof OfflineOptionsFragment, 5000);
        return a;
    }

    /** Waits until the project's images are kept on the device. */
    private static void images() {
        // Each path is the local file that the image table maps to the media URL; a length above
        // zero means the download has been written.
        for (String image : new String[] {"logos/idinsights.png", "flags/ger.png", "products/evening_blend.png", "images/package.png", "images/shelf_tall.png"}) {
            TestSupport.waitFor(() -> new File(DBAdapter.getInstance().Image().getPath(MyUrl.mediaUrl(image))).length() > 0, 10000);
        }
    }

    private static View row(OfflineActivity a, int i) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // measure and layout make the RecyclerView create its row views; the 1000 x 3000 area fits
        // the rows, so getChildAt(i) is then the i-th row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        TestSupport.waitFor(() -> true, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view of the given type in a dialog's views. */
    private static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first in child order, so the first match in that order wins; null
        // comes back when there is none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static OfflineActivity respondents() {
        OfflineActivity a = options();
        a.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(a) instanceof OfflineChooseRespondentFragment, 2000);
        return a;
    }

    /** Names OFFR01 with ASSIGN (an empty name is refused), then presses START on that row. */
    private static OfflineActivity startFirstRespondent(OfflineActivity a) {
        assertEquals("OFFR01", text(row(a, 0), R.id.code));
        assertEquals("ASSIGN", text(row(a, 0), R.id.button));
        row(a, 0).findViewById(R.id.button).performClick();
        AlertDialog assign = dialog();
        // With the name field empty, the positive button leaves the dialog open.
        assign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(assign.isShowing());
        find(assign.getWindow().getDecorView(), EditText.class).setText("Ann Lee");
        assign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
        assertFalse(assign.isShowing());
        // Once named, the row shows the name and its button turns to START.
        assertEquals("Ann Lee", text(row(a, 0), R.id.name));
        assertEquals("START", text(row(a, 0), R.id.button));
        row(a, 0).findViewById(R.id.button).performClick();
        return a;
    }

    @Test
    public void codeNotStoredIsRetypedAndLoadedWithImagesThenGoesStraightToOptions() {
        OfflineActivity a = open();
        type(screen(a), R.id.offline_code, "OFF001");
        a.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> true, 0);
        Fragment load = screen(a);
        assertTrue(load instanceof LoadAppFragment);
        // The lower-case code gets a field error and stores nothing, so codes are matched
        // case-sensitively.
        type(load, R.id.offline_code, "off001");
        a.findViewById(R.id.load_app).performClick();
        TestSupport.waitFor(() -> true, 0);
        assertNotNull(((TextView) load.getView().findViewById(R.id.offline_code)).getError());
        assertFalse(DBAdapter.getInstance().Project().projectExists("OFF001"));

        type(load, R.id.offline_code, "OFF001");
        a.findViewById(R.id.load_app).performClick();
        TestSupport.waitFor(() -> screen(a) instanceof OfflineOptionsFragment, 5000);
        assertTrue(DBAdapter.getInstance().Project().projectExists("OFF001"));
        images();

        OfflineActivity again = open();
        type(screen(again), R.id.offline_code, "OFF001");
        again.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> true, 0);
        // The stored code now skips the loading screen.
        assertTrue(screen(again) instanceof OfflineOptionsFragment);
    }

    @Test
    public void existingProjectListOpensAStoredProject() {
        OfflineActivity empty = open();
        empty.findViewById(R.id.existing_project).performClick();
        TestSupport.waitFor(() -> true, 0);
        // With no stored project, the existing-project screen shows only this message.
        assertEquals("Project list is empty. You should load project first!", text(screen(empty).getView(), R.id.title));

        options();
        OfflineActivity a = open();
        a.findViewById(R.id.existing_project).performClick();
        TestSupport.waitFor(() -> screen(a) instanceof OfflineChooseExistingProjectFragment, 2000);
        assertEquals("Offline taste test", text(row(a, 0), R.id.name));
        assertEquals("OFF001", text(row(a, 0), R.id.code));
        row(a, 0).findViewById(R.id.layout).performClick();
        TestSupport.waitFor(() -> true, 0);
        // Tapping a row opens the options for that project, whose code is passed as the fragment's
        // "code" argument.
        assertEquals("OFF001", screen(a).getArguments().getString("code"));
        assertTrue(screen(a) instanceof OfflineOptionsFragment);
    }

    @Test
    public void requestCodesAcceptsOneToHundredAndReloadStoresTheProjectAgain() throws Exception {
        OfflineActivity a = options();
        int before = DBAdapter.getInstance().Project().getRespondents("OFF001").size();
        TextView number = a.findViewById(R.id.number);
        // 0 and 101 lie just outside 1..100, and 99999999999 is beyond the int range; all three
        // get the same message.
        for (String refused : new String[] {"0", "101", "99999999999"}) {
            number.setText(refused);
            a.findViewById(R.id.request_codes).performClick();
            assertEquals("Number must be between 1 and 100", number.getError().toString());
        }
        number.setText("2");
        a.findViewById(R.id.request_codes).performClick();
        TestSupport.waitFor(() -> "2 respondent codes loaded successfully.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The two codes join the local respondent list, but the stored project JSON's
        // "respondents" array gains them only after the reload.
        assertEquals(before + 2, DBAdapter.getInstance().Project().getRespondents("OFF001").size());
        assertEquals(before, DBAdapter.getInstance().Project().getProject("OFF001").getJSONArray("respondents").length());

        a.findViewById(R.id.reload).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Project reloaded".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before + 2, DBAdapter.getInstance().Project().getProject("OFF001").getJSONArray("respondents").length());
    }

    /** Leaves the screen the way given, then waits until the server's reply to url has come. */
    private static void leaveBeforeTheReply(String url, Runnable leave) {
        boolean[] answered = new boolean[1];
        // The listener is added before leaving, so a reply that comes at once is still seen; |=
        // keeps the flag set.
        MyApp.getInstance().getRequestQueue().addRequestFinishedListener(r -> answered[0] |= r.getUrl().equals(url));
        leave.run();
        TestSupport.waitFor(() -> answered[0], 5000);
    }

    @Test
    public void recreatedActivityKeepsItsScreenAndRepliesToAScreenThatIsGoneAreDropped() {
        ActivityController<OfflineActivity> c = Robolectric.buildActivity(OfflineActivity.class).setup();
        type(screen(c.get()), R.id.offline_code, "OFF001");
        c.get().findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> true, 0);
        type(screen(c.get()), R.id.offline_code, "OFF001");
        c.get().findViewById(R.id.load_app).performClick();
        // Recreating the activity while the project loads keeps the loading screen, and the late
        // reply stores nothing.
        leaveBeforeTheReply(MyUrl.OFFLINE_APP, c::recreate);
        assertTrue(screen(c.get()) instanceof LoadAppFragment);
        assertFalse(DBAdapter.getInstance().Project().projectExists("OFF001"));

        options();
        OfflineActivity a = open();
        type(screen(a), R.id.offline_code, "OFF001");
        a.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> screen(a) instanceof OfflineOptionsFragment, 2000);
        ((TextView) a.findViewById(R.id.number)).setText("2");
        a.findViewById(R.id.request_codes).performClick();
        // Back while codes are requested returns to the code screen, and the late reply does not
        // move it.
        leaveBeforeTheReply(MyUrl.OFFLINE_REQUEST_RESPONDENTS, a::onBackPressed);
        assertTrue(screen(a) instanceof OfflineCodeFragment);
    }

    @Test
    public void respondentListNamesStartsInTheChosenLanguageAndRefusesOneWhoIsDone() {
        options();
        // OFFR02 (id 102) is named and has had one session with each of the two products.
        DBAdapter.getInstance().Respondent().insert("OFF001", 102, "NAME", "Bo Ek");
        for (int product = 11; product <= 12; product++) {
            DBAdapter.getInstance().Session().endSession(DBAdapter.getInstance().Session().createSession(10, 102, product, 1));
        }
        OfflineActivity a = respondents();
        // Rows follow the respondent order: OFFR01 first, OFFR02 second, and the test code third.
        assertEquals("TEST - with this code you can go through project but nothing will be stored.", text(row(a, 2), R.id.name));
        assertEquals("Bo Ek", text(row(a, 1), R.id.name));
        row(a, 1).findViewById(R.id.button).performClick();
        // OFFR02 has had sessions with both products, so starting it is refused with this toast.
        assertEquals("You have finished with testing. Thank you.", ShadowToast.getTextOfLatestToast());

        startFirstRespondent(a);
        AlertDialog languages = dialog();
        ((RadioButton) find(languages.getWindow().getDecorView(), RadioGroup.class).getChildAt(1)).setChecked(true);
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AttributeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ger", Project.getInstance().getLanguageCode());
        assertEquals("Altersgruppe", Project.getInstance().getAttributes().get(0).getTitle());
        // The session is started for OFFR01, id 101.
        assertEquals(101, Project.getInstance().getRespondent().getId());
    }

    @Test
    public void offlineSessionIsKeptOnTheDeviceAndTheNextStartUploadsIt() throws Exception {
        // These are baselines of OFFR01's entries on the server, compared after the offline
        // session and again after the upload.
        int sessions = count("sessions.json"), attributes = count("attributes.json");
        OfflineActivity a = respondents();
        images();
        startFirstRespondent(a);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
        AttributeActivity attrs = Robolectric.buildActivity(AttributeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ViewGroup holder = attrs.findViewById(R.id.holder);
        ((RadioButton) ((ViewGroup) holder.getChildAt(0)).getChildAt(1)).setChecked(true);
        attrs.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> true, 0);
        ((CheckBox) ((ViewGroup) attrs.findViewById(R.id.holder)).getChildAt(2)).setChecked(true);
        attrs.findViewById(R.id.submit).performClick();
        assertEquals("[{\"attribute_id\":11,\"answers\":[2]},{\"attribute_id\":12,\"answers\":[3]}]",
                DBAdapter.getInstance().Attribute().getAll().get(0).getAttributes());

        // The image-scroll screen shows the stored image, with no copy left on the server.
        Path shelf = new File(data, "storage/images/shelf_tall.png").toPath(), away = new File(data, "shelf_tall.png").toPath();
        Files.move(shelf, away);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(attrs).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof SessionFragment, 2000);
        main.findViewById(R.id.start).performClick();
        TestSupport.waitFor(() -> screen(main) instanceof EventsFragment, 2000);
        int local = Project.getInstance().getSessionId(), product = Project.getInstance().getProduct().getId();
        // Each event is answered once; the image event ends on its timer, the image scroll once shown.
        Fragment[] answered = new Fragment[1];
        // Each poll answers the event on screen once, remembered in answered[0], and then advances
        // the main looper 1 s until EndFragment appears. Text events take onSingleValue(1); image
        // scroll waits until its submit is visible; other events with an answer view are
        // submitted; any others end on their own timer.
        TestSupport.waitFor(() -> {
            Fragment event = screen(main).getChildFragmentManager().findFragmentById(R.id.container);
            boolean scroll = event instanceof EventImageScrollFragment;
            if (event != answered[0] && event != null && event.getView() != null
                    && (!scroll || event.getView().findViewById(R.id.submit).getVisibility() == View.VISIBLE)) {
                answered[0] = event;
                if (event instanceof EventTextFragment) {
                    ((EventTextFragment) event).onSingleValue(1);
                } else if (scroll || event.getView().findViewById(R.id.answer) != null) {
                    event.getView().findViewById(R.id.submit).performClick();
                }
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return screen(main) instanceof EndFragment;
        }, 10000);
        File events = MyFile.getEventsFile(local, true);
        // An offline session's events are written to idi/offline/events/<local id>.txt.
        assertTrue(events.getPath().endsWith("idi/offline/events/" + local + ".txt"));
        // Event 1006's value is "0_" followed by digits.
        assertTrue(new String(Files.readAllBytes(events.toPath()), "UTF-8").matches("(?s).*\"event_id\":1006,.*\"value\":\"0_\\d+\".*"));
        // The image goes back to the server's storage once the session is done.
        Files.move(away, shelf);
        assertEquals(local, DBAdapter.getInstance().Session().getAll().get(0).getId());
        // The session exists only on the device; the server has no new OFFR01 session yet.
        assertEquals(sessions, count("sessions.json"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The uploads answer on the main looper; the permission screen follows half a second later.
        TestSupport.waitFor(() -> {
            // Polling in 100 ms steps lets the upload replies and the delayed start of the next
            // activity run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 10000);
        assertEquals(PermissionActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After the upload, the local sessions and attributes are gone, and the server holds one
        // more entry of each for OFFR01.
        assertTrue(DBAdapter.getInstance().Session().getAll().isEmpty());
        assertTrue(DBAdapter.getInstance().Attribute().getAll().isEmpty());
        assertEquals(sessions + 1, count("sessions.json"));
        assertEquals(attributes + 1, count("attributes.json"));
        // The local events file still exists and must equal one uploaded events.txt byte for byte.
        byte[] kept = Files.readAllBytes(events.toPath());
        try (Stream<Path> up = Files.walk(new File(data, "uploads").toPath())) {
            assertTrue(up.anyMatch(p -> p.endsWith("EVENTS/events.txt") && Arrays.equals(kept, read(p))));
        }

        // OFFR01's next session skips the answered attributes and takes the other product (11 or 12).
        OfflineActivity b = respondents();
        // OFFR01 is already named, so its row button starts at once, and the language dialog is
        // confirmed.
        row(b, 0).findViewById(R.id.button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true, 0);
        // MainActivity comes next, since the attributes are already answered.
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // Products 11 and 12 add up to 23, so 23 - product is the other one: after 11 comes 12.
        assertEquals(23 - product, Project.getInstance().getProduct().getId());
    }

    /** How many entries of OFFR01 (id 101) the server's data file holds. */
    private int count(String file) throws IOException {
        File f = new File(data, file);
        // Splitting with limit -1 keeps trailing empty pieces, so n matches always give n + 1
        // pieces; two entries give 3 pieces and a count of 2. \s* allows spaces after the colon,
        // \b keeps 1010 from matching, and a missing file counts 0.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\"respondent_id\":\\s*101\\b", -1).length - 1 : 0;
    }

    private static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            // The checked exception is wrapped so read() can be called from the stream's
            // predicate, which cannot throw one.
            throw new RuntimeException(e);
        }
    }
}
