/*
 * Lets the user pick one of a list of answers on a discrete slider, each answer's text shown as a
 * label under its tick, and sends the chosen answer's value to the parent fragment on submit.
 * onActivityCreated reads the answers from the arguments, wires the slider listener, waits for the
 * tick row's first layout to build the labels, and wires the submit button. The slider listener
 * and addTickLabels both write currentIndex, which the submit handler reads to pick the answer.
 * The parent fragment has to implement OnExplicitAnswerListener.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OnExplicitAnswerListener;
import co.altaro.idinsights.server.Model.Answer;
import co.altaro.idinsights.server.Model.AppText;

import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Number scale picker using DiscreteSlider.
 */
public class EventTextNumberScaleFragment extends Fragment
{
    /**
     * Argument key for the list of answers shown on the scale.
     */
    public static final String ANSWERS = "ANSWERS";

    ArrayList<Answer> answers;
    DiscreteSlider slider;
    RelativeLayout ticks;
    /**
     * Filled in answer order by addTickLabels; label i belongs to tick i.
     */
    List<String> tickMarkLabels = new ArrayList<>();
    int bound = 7;

    Button submit;

    OnExplicitAnswerListener listener = null;

    String current = "";
    /**
     * Index into answers of the selected tick: 0 until the labels are built, then the middle tick,
     * then whatever the slider reports.
     */
    int currentIndex = 0;

    /**
     * Stored with putSerializable, so Answer must be serializable for the arguments to be saved.
     */
    public static EventTextNumberScaleFragment getInstance(ArrayList<Answer> answers)
    {
        Bundle extra = new Bundle();
        extra.putSerializable(ANSWERS, answers);

        EventTextNumberScaleFragment frag = new EventTextNumberScaleFragment();
        frag.setArguments(extra);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.a_fragment_number_scale, container, false);
    }

    @Override
    public void onViewCreated(@Nullable View v, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        slider = (DiscreteSlider) v.findViewById(R.id.slider);
        ticks = (RelativeLayout) v.findViewById(R.id.tick_marks);

        submit = (Button) v.findViewById(R.id.submit);
        submit.setText(AppText.getString("SUBMIT_BUTTON"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Unchecked cast back to the list passed to getInstance.
        answers = (ArrayList<Answer>) getArguments().getSerializable(ANSWERS);
        bound = answers.size();

        slider.setOnDiscreteSliderChangeListener(new DiscreteSlider.OnDiscreteSliderChangeListener()
        {
            @Override
            public void onPositionChanged(int index)
            {
                // One tick is made per answer, so the slider index is also the index into answers.
                currentIndex = index;
                Log.d("dev", "Current: " + answers.get(currentIndex).getAnswer());

                int childCount = ticks.getChildCount();
                for (int i = 0; i < childCount; i++)
                {
                    TextView child = (TextView) ticks.getChildAt(i);
                    if (i == index)
                        child.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    else
                        child.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));
                }
            }
        });

        // Label placement needs the measured width of the tick row; the listener removes itself so
        // the labels are added once.
        ticks.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ticks.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                addTickLabels();
            }
        });

        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sends the selected answer's value, not its label text or its index.
                int value = answers.get(currentIndex).getValue();
                Log.d("dev", "scale selected value=" + value);
                listener.onSingleValue(value);
            }
        });
    }

    private void addTickLabels()
    {
        for (int i = 0; i < answers.size(); i++)
            tickMarkLabels.add(answers.get(i).getAnswer());

        slider.setTickMarkCount(tickMarkLabels.size());

        // set initial start value
        int currentIndex = 0;
        // Middle tick: 4 answers give index 2, 5 answers give index 2.
        if (tickMarkLabels.size() % 2 == 0)
            currentIndex = tickMarkLabels.size() / 2;
        else
            currentIndex = (tickMarkLabels.size() - 1) / 2;
        // The local hides the field, so it is copied out here; otherwise a submit before any
        // slider move would send the first answer.
        this.currentIndex = currentIndex;

        slider.setPosition(currentIndex);

        int size = slider.getTickMarkCount();
        float radius = slider.getTickMarkRadius();

        int myWidth = ticks.getMeasuredWidth();
        int hMargin = DisplayUtility.dp2px(getContext(), 24) + DisplayUtility.dp2px(getContext(), 24)
                + (int) (radius + radius);
        // Needs at least two answers, or size - 1 is 0 and this divides by zero. Ticks are taken
        // to start radius + 24dp from the left and be spaced evenly.
        int spacing = (myWidth - hMargin) / (size - 1);
        int textMargin = DisplayUtility.dp2px(getContext(), 60);

        for (int i = 0; i < size; i++)
        {
            TextView tickLabel = new TextView(getContext());
            tickLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.answer_scale_text_size));

            RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(textMargin, RelativeLayout.LayoutParams.WRAP_CONTENT);

            tickLabel.setText(tickMarkLabels.get(i));
            tickLabel.setGravity(Gravity.CENTER);

            if (i == slider.getPosition())
                tickLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
            else
                tickLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.darker_gray));

            // calculate text view margin
            int tickX = (int) radius + DisplayUtility.dp2px(getContext(), 24) + i * spacing;
            // Shifts the 60dp-wide label left by half its width so its centre lies on the tick.
            int leftMargin = tickX - textMargin / 2;
            textViewLayoutParams.setMargins(leftMargin, 0, 0, 0);
            tickLabel.setLayoutParams(textViewLayoutParams);

            ticks.addView(tickLabel);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the parent fragment does not implement
        // OnExplicitAnswerListener.
        listener = (OnExplicitAnswerListener) getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
}
