/*
 * Hosts one choice event and logs its answer. When the view is created, it looks up the event,
 * chooses a child list fragment from the SHOW_ANSWERS_AS attribute, and logs the start. The child
 * reports the chosen value back through onSingleValue. That method timestamps the value, logs the
 * end with every value so far, and notifies the parent EventListener.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.app.OnExplicitAnswerListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTextFragment extends Fragment implements OnExplicitAnswerListener {

    private static final String POSITION = "POSITION";

    public static EventTextFragment getInstance(int position){
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        EventTextFragment fragment = new EventTextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    EventListener listener = null;

    JSONArray values = new JSONArray();

    Event event;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_text_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The position must index the Project event list, and the event is looked up again on
        // every view creation.
        int position = getArguments().getInt(POSITION);
        this.event = Project.getInstance().getEvents().get(position);
        // The default "TEXT" matches none of the branches below. With no attribute, or any value
        // other than LIST, SCALE or GRID, no child fragment is added.
        String listFormat = event.getStringAttr("SHOW_ANSWERS_AS", "TEXT");
        if(listFormat.equals("LIST"))
            getChildFragmentManager().beginTransaction().replace(R.id.container, EventTextAnswerTextFragment.getInstance(event.getAnswers())).commit();
        else if (listFormat.equals("SCALE"))
            getChildFragmentManager().beginTransaction().replace(R.id.container, EventTextNumberScaleFragment.getInstance(event.getAnswers())).commit();
        else if(listFormat.equals("GRID"))
            getChildFragmentManager().beginTransaction().replace(R.id.container, EventTextAnswerGridFragment.getInstance(event.getAnswers(), event.getIntAttr("GRID_COLUMN_COUNT", 2))).commit();
        // The start is logged on every view creation, whether or not a child list was shown.
        DataLog.getInstance().startEvent(event, System.currentTimeMillis());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement EventListener, or this cast throws
        // ClassCastException.
        this.listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onSingleValue(int value) {
        JSONObject object = new JSONObject();
        long timestamp = System.currentTimeMillis();
        try {
            object.put("timestamp", timestamp);
            object.put("value", value);
            values.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataLog.getInstance().endEvent(event, timestamp, values);
        listener.onEvent();
    }
}
