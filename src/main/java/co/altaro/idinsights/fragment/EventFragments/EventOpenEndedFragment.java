/*
 * Shows a free-text answer box for one project event and records the typed answer in the shared
 * data log. The event is looked up by its list position in the Project singleton once the activity
 * exists; at that point the start time is logged and the submit handler is wired. On submit, the
 * trimmed text is stamped with the current time and appended to the values array. The whole array
 * is then handed to the data log as the event's end, and the parent fragment, which must implement
 * EventListener, is told to move on.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventOpenEndedFragment extends Fragment {

    private static final String POSITION = "POSITION";

    /**
     * Only the position goes into the arguments, so the event is re-read from Project whenever the
     * fragment is built. The position must be a valid index into that event list.
     */
    public static EventOpenEndedFragment getInstance(int position){
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        EventOpenEndedFragment fragment = new EventOpenEndedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    EventListener listener = null;

    TextInputEditText input;
    Button submit;

    /**
     * Collects timestamped answers for this event. Each successful submit appends one entry and
     * passes the whole array, so a second tap sends both entries.
     */
    JSONArray values = new JSONArray();

    Event event;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_open_ended_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        input = (TextInputEditText) view.findViewById(R.id.answer);
        submit = (Button) view.findViewById(R.id.submit);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int position = getArguments().getInt(POSITION);
        event = Project.getInstance().getEvents().get(position);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = input.getText().toString().trim();
                // When the event lacks the attribute, the answer counts as required.
                // Whitespace-only input counts as empty because of the trim above.
                if(event.getBooleanAttr("OPEN_ENDED_REQUIRED", true) && answer.isEmpty()){
                    Toast.makeText(getActivity(), "You must enter answer", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject object = new JSONObject();
                long timestamp = System.currentTimeMillis();
                try {
                    object.put("timestamp", timestamp);
                    object.put("value", answer);
                    values.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataLog.getInstance().endEvent(event, timestamp, values);
                listener.onEvent();
            }
        });
        // The start is logged only after the view and click handler exist, so it marks when the
        // question became usable.
        DataLog.getInstance().startEvent(event, System.currentTimeMillis());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is the parent fragment, not the activity. A parent that does not implement
        // EventListener makes this cast throw ClassCastException.
        this.listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
