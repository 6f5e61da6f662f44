/*
 * Displays answer options as a vertical list of buttons with margins between rows, and reports the
 * chosen value to the parent fragment. getInstance stores only the options in the arguments.
 * onActivityCreated reads them back and sets up a linear layout, a margin decoration and the
 * adapter. A click goes from the adapter's OnValueSelectedListener to this fragment, which
 * forwards it to the parent's OnExplicitAnswerListener.onSingleValue.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OnExplicitAnswerListener;
import co.altaro.idinsights.server.Model.Answer;
import co.altaro.idinsights.view.ListMarginDecorator;

import java.util.ArrayList;

public class EventTextAnswerTextFragment extends Fragment {

    public static final String ANSWERS = "ANSWERS";

    /**
     * The options are stored via putSerializable, so no column setting exists here, unlike the
     * grid variant.
     */
    public static EventTextAnswerTextFragment getInstance(ArrayList<Answer> options){
        Bundle bundle = new Bundle();
        bundle.putSerializable(ANSWERS, options);
        EventTextAnswerTextFragment fragment = new EventTextAnswerTextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    OnExplicitAnswerListener listener = null;

    RecyclerView recyclerView;
    /**
     * The options are read from the arguments each time the activity is created and passed to the
     * adapter.
     */
    ArrayList<Answer> answers;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_answer_text, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.answers);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        answers = (ArrayList<Answer>) getArguments().getSerializable(ANSWERS);
        recyclerView.setHasFixedSize(true);
        // A single vertical column that shows options in list order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Row spacing comes from a dimension resource, converted to whole pixels by
        // getDimensionPixelOffset.
        recyclerView.addItemDecoration(new ListMarginDecorator(getActivity().getResources().getDimensionPixelOffset(R.dimen.answer_list_margin_tb)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The wrapper reads the fragment's listener field at click time, so it reaches whichever
        // parent is attached then.
        AnswerListAdapter adapter = new AnswerListAdapter(answers, new OnValueSelectedListener() {
            @Override
            public void onValue(int value) {
                listener.onSingleValue(value);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement OnExplicitAnswerListener, or this cast throws
        // ClassCastException.
        this.listener = (OnExplicitAnswerListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Binds each Answer to one row button. Clicks report the answer's getValue() rather than its
     * position.
     */
    private class AnswerListAdapter extends RecyclerView.Adapter<AnswerListAdapter.VHolder>{

        private ArrayList<Answer> options = new ArrayList<>();
        private OnValueSelectedListener listenerr = null;

        public AnswerListAdapter(ArrayList<Answer> options, OnValueSelectedListener listener){
            // Keeps the caller's list itself, replacing the empty initial list.
            this.options = options;
            this.listenerr = listener;
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.a_answer_list_row, parent, false);
            return new VHolder(view);
        }

        @Override
        public void onBindViewHolder(VHolder holder, int position) {
            // The listener is reassigned on every bind so that recycled rows report the item now
            // shown.
            final Answer item = options.get(position);
            holder.option.setText(item.getAnswer());
            holder.option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerr.onValue(item.getValue());
                }
            });
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        /**
         * Caches the row's button from a_answer_list_row after one lookup.
         */
        class VHolder extends RecyclerView.ViewHolder{

            Button option;

            VHolder(View itemView) {
                super(itemView);
                option = (Button) itemView.findViewById(R.id.answer);
            }
        }
    }

    /**
     * Carries only the selected answer's value from the adapter up to the fragment.
     */
    public interface OnValueSelectedListener{
        void onValue(int value);
    }
}
