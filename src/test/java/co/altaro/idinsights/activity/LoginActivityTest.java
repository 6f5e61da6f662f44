/*
 * Checks LoginActivity against the stub server. It covers code-length checks that send nothing,
 * the server's refusal message, the language picker and the project it loads, the direct path to
 * MainActivity, and the offline button. setUp records the URL of every request the app queues, so
 * a test can assert that nothing went out.
 */
package co.altaro.idinsights.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import co.altaro.idinsights.R;
import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.server.Model.Project;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** URLs of the requests the app queued during the test. */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
        // The listener is added before any test step, so every queued request is captured; only
        // the QUEUED event is kept, giving one URL per request.
        MyApp.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(r.getUrl());
            }
        });
        TestSupport.server();
    }

    private static LoginActivity open(String project, String respondent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The activity takes its starting codes from these two extras.
        intent.putExtra("PROJECT_CODE", project);
        intent.putExtra("RESPONDENT_CODE", respondent);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static RadioButton option(Dialog d, String name) {
        ArrayList<View> found = new ArrayList<>();
        // Views are found by their visible text; the first match is taken and must be a
        // RadioButton, or the cast fails.
        d.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return (RadioButton) found.get(0);
    }

    @Test
    public void shortCodesShowTheMessageAndSendNothing() {
        // " AB12C " has seven characters, yet the expected message shows that the surrounding
        // spaces are not counted; "RESP0" has five.
        LoginActivity a = open(" AB12C ", "RESP0");
        a.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Project code too short!", ((EditText) a.findViewById(R.id.project_code)).getError());
        assertEquals("Respondent code too short!", ((EditText) a.findViewById(R.id.respondent_code)).getError());
        // The list stays empty because validation stopped the login before any request was queued.
        assertTrue(sent.isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unknownCodesShowTheServersMessage() {
        LoginActivity a = open("PRJ001", "NOPE99");
        a.findViewById(R.id.login).performClick();
        TextView message = a.findViewById(R.id.message);
        TestSupport.waitFor(() -> message.getText().length() > 0, 10000);
        // The server's text is shown as it came in the message view, and the code fields carry no
        // error.
        assertEquals("Wrong project code or respondent code.", message.getText().toString());
        assertNull(((EditText) a.findViewById(R.id.project_code)).getError());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void twoLanguagesAreOfferedAndTheChosenOneIsLoaded() {
        LoginActivity a = open("PRJ001", "RESP01");
        a.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog picker = ShadowDialog.getLatestDialog();
        // English is preselected; choosing Deutsch makes the project load in German, which shows
        // in the project name and the first attribute title.
        assertTrue(option(picker, "English").isChecked());
        option(picker, "Deutsch").performClick();
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);

        // AttributeActivity comes next because this project has attributes.
        assertEquals(AttributeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Kaffeestudie", Project.getInstance().getName());
        assertEquals("Geschlecht", Project.getInstance().getAttributes().get(0).getTitle());
    }

    @Test
    public void oneLanguageAndNoAttributesGoStraightToMain() {
        Activity next = TestSupport.login("PRJ002", "RESP02");
        // A project with one language shows no picker.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(next instanceof MainActivity);
        assertEquals("Quick survey", Project.getInstance().getName());
    }

    @Test
    public void offlineButtonOpensOfflineMode() {
        // Empty codes are accepted here, since the offline button needs none.
        LoginActivity a = open("", "");
        a.findViewById(R.id.offline).performClick();
        assertEquals(OfflineActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Project.getInstance().isOffline());
    }
}
