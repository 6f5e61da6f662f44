/*
 * Shows every TEXT event that shares a group id with the event at a given index, one row each in a
 * RecyclerView, and logs their answers to DataLog when submit is pressed. onActivityCreated
 * collects the events from the Project singleton, logs the start of the first one, and hands the
 * list to TextGroupAdapter, which keeps one int answer per row as the user moves spinners or
 * sliders. On submit each answer is ended in DataLog as its own event with a single timestamped
 * value, and the parent's EventListener is told the group is done. The listener comes from the
 * parent fragment in onAttach, so this fragment has to be nested in a parent that implements
 * EventListener.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.EventListener;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.Answer;
import co.altaro.idinsights.server.Model.Event;
import co.altaro.idinsights.server.Model.Project;

import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows group of TEXT Events.
 */
public class EventTextGroupFragment extends Fragment
{
    /**
     * Argument key for the index into the Project's event list where the group starts.
     */
    private static final String POSITION = "POSITION";

    RecyclerView recyclerView;
    TextGroupAdapter adapter;
    LinearLayoutManager llm;

    Button submit;

    /**
     * Set from the parent fragment in onAttach and cleared in onDetach; called once the group is
     * finished or found empty.
     */
    EventListener listener = null;

    /**
     * Keeps the start index in the arguments, so it is still there when the system recreates the
     * fragment.
     */
    public static EventTextGroupFragment getInstance(int position)
    {
        Bundle extra = new Bundle();
        extra.putInt(POSITION, position);
        EventTextGroupFragment f = new EventTextGroupFragment();
        f.setArguments(extra);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.a_fragment_text_group_event, container, false);
    }

    @Override
    public void onViewCreated(@Nullable View v, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        // Tells RecyclerView that item changes never change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        submit = (Button) v.findViewById(R.id.submit);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The index has to be inside the Project's event list, or the get below throws.
        int position = getArguments().getInt(POSITION);
        final List<Event> events = new ArrayList<>();

        int groupId = Project.getInstance().getEvents().get(position).getGroupId();
        int size = Project.getInstance().getEvents().size();

        // Scans only from the start index to the end, so members before it are left out, and
        // members need not be adjacent. E.g. events [A g1 TEXT, B g1 VIDEO, C g1 TEXT, D g2 TEXT]
        // with position 0 give A, C.
        for (int i = position; i < size; i++)
        {
            if (groupId == Project.getInstance().getEvents().get(i).getGroupId() &&
                    Project.getInstance().getEvents().get(i).getType().equals("TEXT"))
                events.add(Project.getInstance().getEvents().get(i));
        }

        // nothing to show if the group has no TEXT events
        if (events.size() == 0)
        {
            // Hands control back to the parent at once, with no adapter set and nothing logged.
            listener.onEvent();
            return;
        }

        adapter = new TextGroupAdapter(events);
        recyclerView.setAdapter(adapter);

        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // One pair per row in list order; rows never set and rows shown as plain TEXT
                // carry 0.
                List<Pair<Event, Integer>> list = adapter.getAnswers();
                for (int i = 0; i < list.size(); i++)
                {
                    // A fresh array for each event, so each end entry carries only that event's
                    // own value.
                    JSONArray all = new JSONArray();
                    // The first event was started when the screen was set up; the others are
                    // started only now, just before they are ended.
                    if (i > 0)
                        DataLog.getInstance().startEvent(list.get(i).first, System.currentTimeMillis());

                    JSONObject j = new JSONObject();
                    long now = System.currentTimeMillis();
                    try
                    {
                        j.put("timestamp", now);
                        j.put("value", list.get(i).second);
                        all.put(j);
                    }
                    catch (JSONException je)
                    {
                        je.printStackTrace();
                    }

                    // The end time is the same instant as the value's timestamp.
                    DataLog.getInstance().endEvent(list.get(i).first, now, all);
                }

                // Called once, after every event in the list has been ended.
                listener.onEvent();
            }
        });

        // log the start of the first event of the group
        DataLog.getInstance().startEvent(events.get(0), System.currentTimeMillis());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the parent fragment does not implement EventListener; with
        // no parent fragment the listener stays null.
        listener = (EventListener) getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * One row per event; answers[i] holds the current value for events.get(i), and selections[i]
     * the spinner position of a LIST or GRID row.
     */
    private class TextGroupAdapter extends RecyclerView.Adapter<TextGroupAdapter.ViewHolder>
    {
        /**
         * Replaced by the list given to the constructor; both arrays are sized from it, so row i,
         * answers[i] and selections[i] match one to one.
         */
        List<Event> events = new ArrayList<>();
        int[] answers;
        int[] selections;

        public TextGroupAdapter(List<Event> events)
        {
            this.events = events;
            answers = new int[this.events.size()];
            selections = new int[this.events.size()];
        }

        @Override
        public int getItemCount()
        {
            return events.size();
        }

        /**
         * Snapshot of the answers at the time of the call; a row never touched keeps its default
         * 0.
         */
        public List<Pair<Event, Integer>> getAnswers()
        {
            List<Pair<Event, Integer>> result = new ArrayList<>();
            for (int i = 0; i < events.size(); i++)
                result.add(new Pair<>(events.get(i), answers[i]));
            return result;
        }

        /**
         * Holds the question text and both answer widgets; a bind shows at most one of the two.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView question;

            // number scale
            RelativeLayout scaleLayout, ticks;
            DiscreteSlider slider;

            // spinner menu
            Spinner spinner;

            public ViewHolder(View itemView)
            {
                super(itemView);
                question = (TextView) itemView.findViewById(R.id.q);

                spinner = (Spinner) itemView.findViewById(R.id.spinner);

                scaleLayout = (RelativeLayout) itemView.findViewById(R.id.scale);
                slider = (DiscreteSlider) itemView.findViewById(R.id.slider);
                ticks = (RelativeLayout) itemView.findViewById(R.id.tick_marks);
            }
        }

        @Override
        public TextGroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Every row inflates the same layout holding both the spinner and the scale;
            // visibility is decided at bind time.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.a_answer_group_list_row, parent, false);
            TextGroupAdapter.ViewHolder vh = new TextGroupAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // Reads the event through the holder's adapter position, the same index the answer
            // arrays use.
            final Event e = events.get(holder.getAdapterPosition());
            holder.question.setText(e.getQuestion());

            // Any type other than LIST, GRID or SCALE, including the default TEXT, shows only the
            // question and leaves the row's answer at 0.
            String type = e.getStringAttr("SHOW_ANSWERS_AS", "TEXT");
            // A recycled holder may come from a row of another type.
            holder.spinner.setVisibility(View.GONE);
            holder.scaleLayout.setVisibility(View.GONE);
            if (type.equals("LIST") || type.equals("GRID"))
            {
                // Labels follow the event's answer order, so spinner index i maps to
                // e.getAnswers().get(i).
                List<String> labels = new ArrayList<String>();
                for (Answer answer : e.getAnswers())
                    labels.add(answer.getAnswer());

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);
                // A row bound again shows the answer picked before.
                holder.spinner.setSelection(selections[holder.getAdapterPosition()]);
                // Stores the shown item's value right away, so a row the user never touches
                // submits the first answer's value rather than 0.
                answers[holder.getAdapterPosition()] = e.getAnswers().get(holder.spinner.getSelectedItemPosition()).getValue();
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // Value and index are kept apart because an answer's value need not equal
                        // its position in the spinner.
                        answers[holder.getAdapterPosition()] = e.getAnswers().get(i).getValue();
                        selections[holder.getAdapterPosition()] = i;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });
            }
            else if (type.equals("SCALE"))
            {
                // Tick labels are placed from the measured width of the tick row, which exists
                // only after a layout pass, so they are built from this callback.
                holder.ticks.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removed first so the labels are built once per bind and not again on
                        // every later layout pass.
                        holder.ticks.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A holder recycled before this layout pass has no row any more.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;
                        // Without SCALE_UPPER_BOUND the scale is 1..5. A row bound again keeps its
                        // answer.
                        int current = addTickMarkLabels(holder.slider, holder.ticks, e.getIntAttr("SCALE_UPPER_BOUND", 5),
                                answers[holder.getAdapterPosition()]);
                        // Stores the starting value, e.g. 3 on a 1..5 scale with no earlier
                        // answer, so an untouched slider submits the middle value instead of 0.
                        answers[holder.getAdapterPosition()] = current;
                    }
                });

                // Replaces any slider listener left from an earlier bind of this holder.
                holder.slider.setOnDiscreteSliderChangeListener(new DiscreteSlider.OnDiscreteSliderChangeListener()
                {
                    @Override
                    public void onPositionChanged(int currentIndex)
                    {
                        // Child i is the label of tick i, since addTickMarkLabels adds them in
                        // tick order.
                        int childCount = holder.ticks.getChildCount();
                        for (int i = 0; i < childCount; i++)
                        {
                            TextView child = (TextView) holder.ticks.getChildAt(i);
                            if (i == currentIndex)
                            {
                                // Labels hold the numbers 1..n, so the value is read back from the
                                // text; index 2 gives 3.
                                int selected = Integer.valueOf(child.getText().toString());
                                answers[holder.getAdapterPosition()] = selected;
                                child.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                            }
                            else
                                child.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
                        }
                    }
                });

                holder.scaleLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds labels 1..maxValue, puts the slider on the tick of answer (1..maxValue) or, for 0,
         * on the middle tick, places one label centred under each tick in place of any earlier
         * ones, and returns the starting value. maxValue must be at least 2, or the spacing
         * division below divides by zero.
         */
        private int addTickMarkLabels(DiscreteSlider discreteSlider, RelativeLayout tickMarks, int maxValue, int answer)
        {
            // A label's number is always its index plus one.
            List<String> labels = new ArrayList<String>();
            for (int i = 1; i <= maxValue; i++)
                labels.add(String.valueOf(i));

            discreteSlider.setTickMarkCount(labels.size());

            // set initial start value
            int currentIndex = 0;
            // E.g. 4 ticks give index 2 (label 3) and 5 ticks give index 2 (label 3); with an even
            // count the upper of the two middle ticks is taken.
            if (labels.size() % 2 == 0)
                currentIndex = labels.size() / 2;
            else
                currentIndex = (labels.size() - 1) / 2;
            // A stored answer a puts the slider on index a - 1, e.g. answer 4 gives index 3.
            if (answer > 0)
                currentIndex = answer - 1;
            discreteSlider.setPosition(currentIndex);

            int size = discreteSlider.getTickMarkCount();
            float radius = discreteSlider.getTickMarkRadius();

            int myWidth = tickMarks.getMeasuredWidth();
            // Assumes the slider's first and last ticks sit radius + 24dp in from each edge of the
            // row.
            int hMargin = DisplayUtility.dp2px(getContext(), 24) + DisplayUtility.dp2px(getContext(), 24)
                    + (int) (radius + radius);
            // Integer pixel gap between neighbouring ticks. E.g. at 1px per dp with width 600,
            // radius 6 and 5 ticks: hMargin = 24 + 24 + 12 = 60, spacing = (600 - 60) / 4 = 135.
            int spacing = (myWidth - hMargin) / (size - 1);
            int textMargin = DisplayUtility.dp2px(getContext(), 60);

            // Clears labels left by an earlier bind of this recycled holder before adding new
            // ones.
            tickMarks.removeAllViews();
            for (int i = 0; i < size; i++)
            {
                TextView tickLabel = new TextView(getContext());
                tickLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.answer_scale_text_size));

                // Each label is 60dp wide so it can be centred on its tick by shifting it half
                // that width to the left.
                RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(textMargin, RelativeLayout.LayoutParams.WRAP_CONTENT);

                tickLabel.setText(labels.get(i));
                tickLabel.setGravity(Gravity.CENTER);

                if (i == discreteSlider.getPosition())
                    tickLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                else
                    tickLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));

                // calculate text view margin
                int tickX = (int) radius + DisplayUtility.dp2px(getContext(), 24) + i * spacing;
                // Continuing the example, tick 2 sits at 6 + 24 + 2 * 135 = 300 and its label
                // starts at 300 - 30 = 270, centred in the 600px row.
                int leftMargin = tickX - textMargin / 2;
                textViewLayoutParams.setMargins(leftMargin, 0, 0, 0);
                tickLabel.setLayoutParams(textViewLayoutParams);

                tickMarks.addView(tickLabel);
            }

            // The slider's position was set above, so this returns currentIndex + 1.
            return Integer.valueOf(labels.get(discreteSlider.getPosition()));
        }
    }
}
