/*
 * Exercises ProjectLoaderOffline against project OFF001, read from a JSON stub and stored in a
 * fresh database. It checks three things: whether respondent 101 has finished, which product a
 * load puts into the Project singleton, and whether answer shuffling stays on the event that asks
 * for it. Each test records sessions through the session helper, then builds loaders whose project
 * attrs are changed per call. Since load writes into Project.getInstance(), results are read from
 * that shared singleton after each load.
 */
package co.altaro.idinsights.server.Api2Object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import co.altaro.idinsights.TestSupport;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.Model.Respondent;

/** The rules an offline start rests on: when a respondent is done, and which product comes next. */
@RunWith(RobolectricTestRunner.class)
public class ProjectLoaderOfflineTest {

    private DBAdapter db;
    private JSONObject off001;
    private Respondent r101;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        DBAdapter.init(RuntimeEnvironment.getApplication());
        db = DBAdapter.getInstance();
        off001 = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/offline/OFF001.json").toPath()), "UTF-8"));
        // The respondent is the first entry of the stub's respondents array. As the tests show,
        // sessions recorded for 101 count for it and those for 102 don't.
        r101 = Respondent.create(off001.getJSONArray("respondents").getJSONObject(0));
    }

    /** OFF001 stored under the given code with the given project attrs changed. */
    private ProjectLoaderOffline loader(String code, Object... attrs) throws Exception {
        // Copying through toString leaves off001 untouched, so attrs set for one code don't leak
        // into the next loader. Edits made to off001 itself before the call still reach the copy.
        JSONObject copy = new JSONObject(off001.toString());
        copy.getJSONObject("project").put("offline_code", code);
        // attrs are read as key, value pairs, so each key must be followed by its value.
        for (int i = 0; i < attrs.length; i += 2) {
            copy.getJSONObject("project").getJSONObject("attrs").put((String) attrs[i], attrs[i + 1]);
        }
        // NOPROD is the one code stored with an empty product list.
        if (code.equals("NOPROD")) {
            copy.put("products", new JSONArray());
        }
        db.Project().storeProject(copy);
        ProjectLoaderOffline loader = new ProjectLoaderOffline(db, code, Project.getInstance(), r101);
        loader.setLanguageCode("eng");
        return loader;
    }

    private int session(int respondent, int product, boolean over) {
        // A session left without endSession stays unfinished and, as the tests show, does not
        // count toward being done.
        int id = db.Session().createSession(10, respondent, product, 1);
        if (over) {
            db.Session().endSession(id);
        }
        return id;
    }

    @Test
    public void respondentIsDoneAfterEnoughFinishedSessions() throws Exception {
        // Two products, each tested once: done after two finished sessions of this respondent.
        ProjectLoaderOffline loader = loader("OFF001");
        session(101, 11, true);
        session(101, 12, false);
        session(102, 12, true);
        // So far 101 has finished only product 11. The open session on 12 and respondent 102's
        // finished one don't count, so one of two is still missing.
        assertFalse(loader.isRespondentFinished());
        session(101, 12, true);
        assertTrue(loader.isRespondentFinished());
        // Each product twice: four.
        assertFalse(loader("TWICE", "EACH_PRODUCT_TESTED", 2).isRespondentFinished());
        // Without products NUMBER_OF_TESTS counts; a product project without products is done at once.
        assertFalse(loader("TESTS", "HAS_PRODUCTS", 0, "NUMBER_OF_TESTS", 3).isRespondentFinished());
        session(101, -1, true);
        // With HAS_PRODUCTS 0 the count takes every finished session of 101, whatever its product:
        // 11, 12 and -1 make three, up from two before.
        assertTrue(loader("TESTS", "HAS_PRODUCTS", 0, "NUMBER_OF_TESTS", 3).isRespondentFinished());
        assertTrue(loader("NOPROD").isRespondentFinished());
    }

    @Test
    public void nextProductIsOneRunFewestTimesByThisRespondent() throws Exception {
        session(101, 11, true);
        session(101, 12, false);
        session(102, 12, true);
        for (int i = 0; i < 10; i++) {
            loader("OFF001").load();
            // Product 11 was finished once by 101 and 12 not yet, so every one of ten loads picks
            // 12.
            assertEquals(12, Project.getInstance().getProduct().getId());
            assertEquals("Evening Blend", Project.getInstance().getProduct().getName());
        }
        session(101, 12, true);
        Set<Integer> chosen = new HashSet<>();
        // Once each product is finished once the choice is a tie, and forty loads are expected to
        // reach both ids.
        for (int i = 0; i < 40; i++) {
            loader("OFF001").load();
            chosen.add(Project.getInstance().getProduct().getId());
        }
        assertEquals(2, chosen.size());
        loader("NONE", "HAS_PRODUCTS", 0).load();
        // Without products a load leaves product id -1.
        assertEquals(-1, Project.getInstance().getProduct().getId());
    }

    @Test
    public void answersAreShuffledOnlyForTheEventThatAsksForIt() throws Exception {
        // 1001 and the grouped 1002 share answer set 1 (Yes, No); only 1001 shuffles its answers.
        off001.getJSONArray("events").getJSONObject(0).getJSONObject("attrs").put("RANDOMIZE_ANSWERS", 1);
        for (int i = 0; i < 20; i++) {
            loader("OFF001").load();
            // Index 1 is the grouped event 1002. Twenty loads with Yes first each time show its
            // shared answer set was not reordered.
            Event grouped = Project.getInstance().getEvents().get(1);
            assertEquals(1002, grouped.getId());
            assertEquals("Yes", grouped.getAnswers().get(0).getAnswer());
        }
    }
}
