/*
 * Walks the respondent through each project attribute one fragment at a time and collects every
 * answer into one JSON array, then opens the main screen. onCreate shows the fragment for position
 * 0. Each onSelected callback appends one entry, advances position, and then either shows the next
 * fragment or finishes the flow. At the end the answers are saved locally when offline, posted
 * when online, or dropped in test mode. position and attributes are the state shared between these
 * calls.
 */
package co.altaro.idinsights.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import co.altaro.idinsights.R;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.fragment.AttributeFragment;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyRequestParams;
import co.altaro.idinsights.server.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeActivity extends AppCompatActivity implements AttributeFragment.OnAttributeSelectedListener {

    /**
     * Index of the attribute on screen, which also counts the selections received, since each
     * onSelected advances it once.
     */
    int position = 0;
    /**
     * Each element has the form {"attribute_id": id, "answers": [..]}, and elements are in the
     * order the attributes were answered.
     */
    JSONArray attributes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attribute);
        attributes = new JSONArray(); //JSONSTRING FOR FINAL POST
        next();
    }

    @Override
    public void onSelected(int attributeId, int[] answers) {
        // Example: attributeId 4 with answers {1, 3} yields {"attribute_id":4,"answers":[1,3]}. If
        // a put throws, that entry is lost, but position still advances below.
        JSONObject attribute = new JSONObject();
        try {
            attribute.put("attribute_id", attributeId);
            JSONArray selected = new JSONArray();
            for (int i = 0; i < answers.length; i++) {
                selected.put(answers[i]);
            }
            attribute.put("answers", selected);
            attributes.put(attribute);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With 3 attributes, the third selection brings position to 3, which is not below the
        // size, so the answers are saved and the flow ends instead of showing another fragment.
        position++;
        if (position >= Project.getInstance().getAttributes().size()) { //go to main activity
            Log.d("appdev", attributes.toString());
            // In test mode nothing is stored or sent, but the main screen still opens.
            if (!Project.getInstance().getRespondent().isTestMode()) {
                if (Project.getInstance().isOffline()) {
                    try {
                        // Offline answers are stored in the local database under the respondent's
                        // id instead of being posted.
                        DBAdapter.getInstance().Attribute().insert(Project.getInstance().getRespondent().getId(), attributes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("appdev", e.toString());
                    }
                } else {
                    Writer.postAttributes(MyRequestParams.postAttributes(attributes.toString()));
                }
            }
            startActivity(new Intent(AttributeActivity.this, MainActivity.class));
            finish();
        } else {
            next();
        }
    }

    private void next() {
        // replace adds no back stack entry, so Back does not step to an earlier attribute.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, AttributeFragment.getInstance(position)).commit();
    }

}
