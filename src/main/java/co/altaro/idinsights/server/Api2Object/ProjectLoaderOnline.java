/*
 * Fills a Project directly from a server JSON response and marks it as online. load() fills the
 * project fields and attrs first, because the product step reads HAS_PRODUCTS from those attrs. It
 * then fills the product, respondent, attributes, events and breakpoints, each taken whole from
 * its own JSON section. Unlike offline loading, no product choice, event filtering, shuffling or
 * translation happens here.
 */
package co.altaro.idinsights.server.Api2Object;

import co.altaro.idinsights.server.Model.Attribute;
import co.altaro.idinsights.server.Model.Breakpoint;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Product;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.Model.Respondent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectLoaderOnline extends ProjectLoader {

    public ProjectLoaderOnline(Project project, JSONObject object) {
        super(project, object);
    }

    public void load() throws JSONException {

        loadProject();
        // The default is true here, so a response without HAS_PRODUCTS must still carry a
        // "product" object, or getProduct throws.
        if (getBooleanValue(project.getAttrs(), "HAS_PRODUCTS", true)) {
            loadProduct();
        }
        loadRespondent();
        loadAttributes();
        loadEvents();
        loadBreakpoints();

    }

    private void loadProject() throws JSONException {

        this.project.setOffline(false);

        JSONObject projObj = getProject();
        this.project.setId(projObj.getInt("id"));
        this.project.setName(projObj.getString("name"));
        this.project.setDescription(projObj.getString("description"));
        this.project.setAppCode(projObj.getString("app_code"));
        this.project.setAttrs(projObj.getJSONObject("attrs"));

    }

    private void loadProduct() throws JSONException {

        JSONObject productObj = getProduct();
        Product product = Product.create(productObj);
        this.project.setProduct(product);

    }

    private void loadRespondent() throws JSONException {

        JSONObject respondentObj = getRespondent();
        Respondent respondent = Respondent.create(respondentObj);
        this.project.setRespondent(respondent);

    }

    private void loadAttributes() throws JSONException {

        JSONArray attributesObj = getAttributes();
        List<Attribute> attributes = Attribute.createList(attributesObj);
        this.project.setAttributes(attributes);

    }

    private void loadEvents() throws JSONException {

        JSONArray eventsObj = getEvents();
        List<Event> events = new ArrayList<>();

        for (int i = 0; i < eventsObj.length(); i++) {
            // Events are kept in JSON order, with no FIRST_ONLY or GROUP handling.
            events.add(Event.create(eventsObj.getJSONObject(i)));
        }

        this.project.setEvents(events);

    }

    private void loadBreakpoints() throws JSONException {

        JSONArray breakpointsObj = getBreakpoints();
        List<Breakpoint> breakpoints = Breakpoint.createList(breakpointsObj);
        this.project.setBreakpoints(breakpoints);

    }

}
