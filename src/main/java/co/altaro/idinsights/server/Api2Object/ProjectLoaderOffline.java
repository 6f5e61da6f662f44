/*
 * Builds a Project for one respondent from project JSON stored in the local database under a
 * project code, and decides whether that respondent has done enough sessions. The respondent's
 * session count from the database drives three choices: whether they are finished, which product
 * comes next, and which events are included this time. load() reads the project's language code
 * when it builds attributes, products, questions and answers, so setLanguageCode must be called
 * before load() for it to take effect. Inside load(), attrs are stored on the project before the
 * product and events are built, because both of those steps read flags through project.getAttrs().
 */
package co.altaro.idinsights.server.Api2Object;

import android.util.Log;
import android.util.Pair;

import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.server.Model.Answer;
import co.altaro.idinsights.server.Model.Attribute;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Language;
import co.altaro.idinsights.server.Model.Product;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.Model.Respondent;
import co.altaro.idinsights.server.Translate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectLoaderOffline extends ProjectLoader {

    private DBAdapter dbAdapter;
    private Respondent respondent;
    /**
     * Filled by getNextProduct and read by createEvents for product-scale answers, so the product
     * step must run before the events step, as it does in load().
     */
    private List<Product> allProducts = new ArrayList<>();

    public ProjectLoaderOffline(DBAdapter dbAdapter, String projectCode, Project project, Respondent respondent) throws JSONException {
        super(project, dbAdapter.Project().getProject(projectCode));
        this.dbAdapter = dbAdapter;
        this.respondent = respondent;
    }

    /**
     * Example: with HAS_PRODUCTS=1, 3 products and EACH_PRODUCT_TESTED=2, the respondent is
     * finished after 6 sessions. Without products, they are finished after NUMBER_OF_TESTS
     * sessions, which defaults to 1. A products-mode project with an empty product list counts as
     * finished at once.
     */
    public boolean isRespondentFinished() throws JSONException {

        JSONObject projectAttrs = getProjectAttrs();
        int productCount = getProducts().length();
        boolean hasProducts = getBooleanValue(projectAttrs, "HAS_PRODUCTS", false);
        int iterations = getIntValue(projectAttrs, "EACH_PRODUCT_TESTED", 1);
        int maxSessions = getIntValue(projectAttrs, "NUMBER_OF_TESTS",1);  // after this number of sessions finish

        int sessionCount = this.dbAdapter.Session().sessionCount(respondent.getId());

        if (hasProducts) {
            if (productCount == 0) {
                return true;
            }
            if (sessionCount >= productCount * iterations) {
                return true;
            }
        } else if (sessionCount >= maxSessions) {
            return true;
        }

        return false;
    }

    public List<Language> loadLanguages() throws JSONException {
        List<Language> languages = Language.createList(getLanguages(), this.dbAdapter);
        this.project.setLanguages(languages);
        return languages;
    }

    public void setLanguageCode(String code) {
        this.project.setLanguageCode(code);
    }

    public void load() throws JSONException {

        this.project.setOffline(true);

        JSONObject projObj = getProject();
        Log.d("trace", projObj.toString());
        this.project.setId(projObj.getInt("id"));
        this.project.setName(projObj.getString("name"));
        this.project.setDescription(projObj.getString("description"));
        this.project.setAppCode(projObj.getString("app_code"));

        this.project.setRespondent(this.respondent);

        // When attributes are already logged for this respondent, an empty list replaces the
        // attribute questions from the JSON.
        if (this.dbAdapter.Attribute().attributesLogged(respondent.getId())) {
            this.project.setAttributes(new ArrayList<Attribute>());
        } else {
            this.project.setAttributes(Attribute.createList(getAttributes(), this.project.getLanguageCode()));
        }

        // Must precede getNextProduct and createEvents, which read HAS_PRODUCTS,
        // RANDOM_EVENT_ORDER and the other flags from project.getAttrs().
        this.project.setAttrs(getProjectAttrs());
        this.project.setProduct(getNextProduct());
        this.project.setEvents(createEvents());

    }

    /**
     * Returns Product.def() when products are off or the list is empty. Otherwise it picks among
     * the products this respondent has run the fewest times, choosing at random among ties.
     * Example: run counts A=2, B=1, C=1 give a minimum of 1 and a random pick of B or C.
     */
    private Product getNextProduct() throws JSONException {
        JSONArray products = getProducts();
        if (products.length() == 0 || !getBooleanValue(project.getAttrs(), "HAS_PRODUCTS", false)) {
            return Product.def();
        } else {

            List<Product> realProducts = Product.createList(products, dbAdapter, project.getLanguageCode());
            allProducts.addAll(realProducts);

            // find the next product (balanced by run)

            // how many times has each been done?
            List<Pair<Integer, Integer>> counter = dbAdapter.Session().productCount(respondent.getId(), realProducts);

            int nextCount = 99999; // upper bound for the minimum search

            // Finds the smallest run count over all products.
            for (Pair<Integer, Integer> numberPerId : counter) {
                if (numberPerId.second < nextCount) {
                    nextCount = numberPerId.second;
                }
            }

            List<Product> productsToSelectFrom = new ArrayList<>();

            // Maps each product tied at the minimum back to its Product by id; a counted id with
            // no matching Product adds nothing.
            for (Pair<Integer, Integer> numberPerId : counter) { // go through all products
                if (numberPerId.second == nextCount) { // if a product is run for as many times as the before-determine number, we can use it
                    for (Product p : realProducts) {
                        if (p.getId() == numberPerId.first) {
                            productsToSelectFrom.add(p);
                            break;
                        }
                    }
                }
            }

            return productsToSelectFrom.get(new Random().nextInt(productsToSelectFrom.size()));

        }
    }

    /**
     * Walks the top-level events in JSON order, or in shuffled order when RANDOM_EVENT_ORDER is
     * set, and expands each GROUP entry into the events prebuilt from event_groups. FIRST_ONLY
     * events appear only in the respondent's first session. In products mode, FIRST_IN_SET_ONLY
     * events appear only when the session count is a multiple of the product count. With 3
     * products, that means sessions 0, 3 and 6.
     */
    private List<Event> createEvents() throws JSONException {

        JSONArray events = getEvents();
        Map<Integer, ArrayList<Answer>> answerSets = getAnswerSets(this.project.getLanguageCode());
        Map<String, List<Event>> eventGroups = getEventGroups(answerSets, this.project.getLanguageCode());
        List<Event> list = new ArrayList<>();
        int sessionCount = this.dbAdapter.Session().sessionCount(respondent.getId());
        int productCount = getProducts().length();
        boolean shouldRandomizeEventOrder = getBooleanValue(project.getAttrs(), "RANDOM_EVENT_ORDER", false);

        // Shuffling a list of indexes leaves the JSON array itself in its original order.
        List<Integer> indexes = new ArrayList<>();

        for (int i = 0; i < events.length(); i++) {
            indexes.add(Integer.valueOf(i));
        }

        if (shouldRandomizeEventOrder) {
            Collections.shuffle(indexes);
        }

        for (Integer index : indexes) {

            JSONObject eventJ = events.getJSONObject(index);
            JSONObject eventAttrs = eventJ.getJSONObject("attrs");

            boolean firstOnly = getBooleanValue(eventAttrs, "FIRST_ONLY", false);
            boolean firstInSet = getBooleanValue(eventAttrs, "FIRST_IN_SET_ONLY", false);

            if (firstOnly && sessionCount > 0) {
                continue;
            }
            if (firstInSet &&
                    getBooleanValue(project.getAttrs(), "HAS_PRODUCTS", false) &&
                    sessionCount % productCount != 0) {
                continue;
            }

            String type = eventJ.getString("type");

            if (type.equals("GROUP")) {
                // A group code with no entry in eventGroups is skipped. With RANDOMIZE set, the
                // group's list is shuffled in place, which reorders the map entry too; the map is
                // rebuilt on every call.
                List<Event> events_ = eventGroups.get(eventJ.getString("code"));
                if (events_ != null) {
                    if (getBooleanValue(eventAttrs, "RANDOMIZE", false)) {
                        Collections.shuffle(events_);
                    }
                    list.addAll(events_);
                }
            } else {
                int id = eventJ.getInt("id");
                String question = Translate.translate(eventJ.getJSONObject("question"), this.project.getLanguageCode());
                String code = eventJ.getString("special");
                ArrayList<Answer> answers = new ArrayList<>();

                // Product-scale TEXT events take their answers from the project's products, as
                // name and id, instead of from an answer set. They always end here with continue,
                // whether or not they were added.
                if (type.equals("TEXT") &&
                        getBooleanValue(project.getAttrs(), "HAS_PRODUCTS", false) &&
                        getBooleanValue(eventAttrs, "PRODUCT_SCALE", false)) { // special case for product scale questions
                    // With 3 products, session counts 2, 5 and 8 qualify.
                    if (sessionCount % productCount == productCount - 1) { // only in the last session of a product set
                        for (Product prod : allProducts) {
                            answers.add(new Answer(prod.getName(), prod.getId()));
                        }
                        if (getBooleanValue(eventAttrs, "RANDOMIZE_ANSWERS", false)) {
                            Collections.shuffle(answers);
                        }
                        list.add(new Event(id, type, question, answers, eventAttrs, code, false));
                    }
                    continue;
                }

                if (eventAttrs.has("ANSWER_SET_ID")) {
                    // The list comes straight from answerSets, so events sharing a set share one
                    // list; a shuffle below reorders a copy, for this event only.
                    answers = answerSets.get(eventAttrs.getInt("ANSWER_SET_ID"));
                    // An unknown answer set id gives an empty answer list instead of null.
                    if (answers == null) {
                        answers = new ArrayList<>();
                    }
                }

                if (getBooleanValue(eventAttrs, "RANDOMIZE_ANSWERS", false)) {
                    answers = new ArrayList<>(answers);
                    Collections.shuffle(answers);
                }

                list.add(new Event(id, type, question, answers, eventJ.getJSONObject("attrs"), code, false));
            }
        }

        return list;
    }

    /**
     * Each inner array is one answer set, keyed by the set_id of the last answer read from it, so
     * the code expects every answer in one array to share a set_id. An empty array is stored under
     * 0, and a later array with the same set_id replaces an earlier one.
     */
    private Map<Integer, ArrayList<Answer>> getAnswerSets(String languageCode) throws JSONException {
        JSONArray answersArray = getAnswerSetsArray();
        Map<Integer, ArrayList<Answer>> answerSets = new HashMap<>();

        for (int i=0; i<answersArray.length(); i++) {
            JSONArray arr = answersArray.getJSONArray(i);
            ArrayList<Answer> answers = new ArrayList<>();

            int setId = 0;
            for (int j=0; j<arr.length(); j++) {
                JSONObject ans = arr.getJSONObject(j);
                answers.add(new Answer(Translate.translate(ans.getJSONObject("answer"), languageCode), ans.getInt("value")));
                setId = ans.getInt("set_id");
            }

            answerSets.put(setId, answers);
        }

        return answerSets;
    }

    /**
     * Each inner array is one group, keyed by the set_code of its last event. A later array with
     * the same code replaces an earlier one. Group events point at the same answer lists held in
     * the answers map, and their answers are never shuffled here.
     */
    private Map<String, List<Event>> getEventGroups(Map<Integer, ArrayList<Answer>> answers, String languageCode) throws JSONException {
        JSONArray eventsArray = getEventGroupsArray();
        Map<String, List<Event>> eventGroups = new HashMap<>();

        for (int i=0; i<eventsArray.length(); i++) {
            JSONArray arr = eventsArray.getJSONArray(i);
            List<Event> events = new ArrayList<>();

            String setCode = "";

            for (int j=0; j<arr.length(); j++) {
                JSONObject eventJ = arr.getJSONObject(j);
                int id = eventJ.getInt("id");
                String type = eventJ.getString("type");
                String question = Translate.translate(eventJ.getJSONObject("question"), languageCode);
                ArrayList<Answer> answers_ = new ArrayList<>();

                if (eventJ.getJSONObject("attrs").has("ANSWER_SET_ID")) {
                    answers_ = answers.get(eventJ.getJSONObject("attrs").getInt("ANSWER_SET_ID"));
                    if (answers_ == null) {
                        answers_ = new ArrayList<>();
                    }
                }

                String code = eventJ.getString("special");
                events.add(new Event(id, type, question, answers_, eventJ.getJSONObject("attrs"), code, false));

                setCode = eventJ.getString("set_code");

            }

            eventGroups.put(setCode, events);

        }

        return eventGroups;
    }

}
