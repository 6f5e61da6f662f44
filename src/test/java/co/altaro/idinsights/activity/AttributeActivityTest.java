/*
 * Robolectric tests of the attribute questions shown after login with the sample project's codes.
 * Each test logs in against the stub server and answers the same two pages the same way. It then
 * checks where the answers went: posted to the server's attributes.json, stored as one row of the
 * offline attribute table, or, for a test-mode respondent, neither. Requests are watched through
 * the app's request queue, and stored rows through DBAdapter.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.database.DBModels.OfflineAttributes;
import co.altaro.idinsights.server.Model.Project;

@RunWith(RobolectricTestRunner.class)
public class AttributeActivityTest {

    /**
     * The answers that answer() produces, as they are stored and posted. The second radio button
     * becomes answer 2 of attribute 1, and the first and third check boxes become answers 1 and 3
     * of attribute 2.
     */
    private static final String ANSWERS = "[{\"attribute_id\":1,\"answers\":[2]},{\"attribute_id\":2,\"answers\":[1,3]}]";

    /** URLs of the requests the app queued during the test. */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs first so the app's singletons are cleared before the listener is added.
        // DBAdapter.init has to follow it, because reset() drops that instance.
        TestSupport.reset();
        MyApp.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(r.getUrl());
            }
        });
        DBAdapter.init(MyApp.getInstance());
    }

    /** The current page's view. */
    private static View page(AttributeActivity a) {
        // Idles the main looper so a pending fragment change to the next page is done before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static ViewGroup holder(View page, String title) {
        assertEquals(title, ((TextView) page.findViewById(R.id.title)).getText().toString());
        return page.findViewById(R.id.holder);
    }

    /**
     * Goes through the sample project's two pages: radio buttons for "Gender" (an empty submit
     * first, then "Male"), check boxes for the drinks ("Coffee" and "Juice"); then MainActivity.
     */
    private static void answer(AttributeActivity a) {
        View page = page(a);
        ViewGroup holder = holder(page, "Gender");
        assertEquals(1, holder.getChildCount());
        RadioGroup group = (RadioGroup) holder.getChildAt(0);
        assertEquals(3, group.getChildCount());
        page.findViewById(R.id.submit).performClick();
        assertEquals("You have to select answer.", ShadowToast.getTextOfLatestToast());
        assertEquals(page, page(a));
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        page.findViewById(R.id.submit).performClick();

        page = page(a);
        holder = holder(page, "Which drinks do you like?");
        assertEquals(3, holder.getChildCount());
        ((CheckBox) holder.getChildAt(0)).setChecked(true);
        ((CheckBox) holder.getChildAt(2)).setChecked(true);
        page.findViewById(R.id.submit).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static int storedRows() {
        List<OfflineAttributes> rows = DBAdapter.getInstance().Attribute().getAll();
        for (OfflineAttributes row : rows) {
            assertEquals(1, row.getRespondentId());
            assertEquals(ANSWERS, row.getAttributes());
        }
        return rows.size();
    }

    @Test
    public void onePagePerAttributeThenPostedOnline() {
        File posted = new File(TestSupport.server(), "attributes.json");
        // Posts already in the file are counted first, since every test in the run shares one stub
        // data folder.
        int before = posts(posted);
        answer((AttributeActivity) TestSupport.login("PRJ001", "RESP01"));
        TestSupport.waitFor(() -> posts(posted) > before, 10000);
        // An online post leaves no offline row behind.
        assertEquals(0, storedRows());
    }

    @Test
    public void offlineAnswersAreStoredInTheAttributeTable() {
        AttributeActivity a = (AttributeActivity) TestSupport.login("PRJ001", "RESP01");
        // Switched to offline only after login, which needs the server. The login requests are
        // then cleared, so only what answering sends is checked.
        Project.getInstance().setOffline(true);
        sent.clear();
        answer(a);
        assertEquals(1, storedRows());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void testModeSavesNothing() {
        AttributeActivity a = (AttributeActivity) TestSupport.login("PRJ001", "TEST01");
        assertTrue(Project.getInstance().getRespondent().isTestMode());
        sent.clear();
        answer(a);
        Project.getInstance().setOffline(true);
        // A second pass, now offline, on a fresh AttributeActivity built without an intent checks
        // that the offline path saves nothing for this respondent either.
        answer(Robolectric.buildActivity(AttributeActivity.class).setup().get());
        assertTrue(sent.isEmpty());
        assertEquals(0, storedRows());
    }

    /** How many posts of these answers for respondent 1 the server has stored. */
    private static int posts(File f) {
        try {
            // Whitespace is dropped so the file's layout does not matter; a missing file counts as
            // empty and gives 0.
            String all = f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll("\\s", "") : "";
            // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
            // "xA" split on "A" gives ["x", ""], one post, where the default split gives ["x"] and
            // zero.
            return all.split(Pattern.quote("\"respondent_id\":1,\"attrs\":" + ANSWERS), -1).length - 1;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
