/*
 * Displays answer options as a grid of buttons and reports the chosen option's integer value to
 * the parent fragment. getInstance clamps the column count and stores it with the options in the
 * arguments. onActivityCreated reads them back and builds the grid layout and adapter. A button
 * click goes through the adapter's OnValueSelectedListener to this fragment, which forwards it to
 * the parent's OnExplicitAnswerListener.onSingleValue.
 */
package co.altaro.idinsights.fragment.EventFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OnExplicitAnswerListener;
import co.altaro.idinsights.server.Model.Answer;

import java.util.ArrayList;

public class EventTextAnswerGridFragment extends Fragment {

    public static final String ANSWERS = "ANSWERS";
    public static final String COLUMNS = "COLUMNS";

    /**
     * The column count is clamped to the range one to four. For example, 0 becomes 1, 6 becomes 4,
     * and 3 stays 3.
     */
    public static EventTextAnswerGridFragment getInstance(ArrayList<Answer> options, int columns){
        Bundle bundle = new Bundle();
        bundle.putSerializable(ANSWERS, options);
        columns = columns < 1 ? 1 : columns;
        columns = columns > 4 ? 4 : columns;
        bundle.putInt(COLUMNS, columns);
        EventTextAnswerGridFragment fragment = new EventTextAnswerGridFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Defaults to two columns, the same fallback used when the argument is read back.
     */
    public static EventTextAnswerGridFragment getInstance(ArrayList<Answer> options){
        return getInstance(options, 2);
    }

    OnExplicitAnswerListener listener = null;

    RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_answer_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.answers);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<Answer> answers = (ArrayList<Answer>) getArguments().getSerializable(ANSWERS);
        // The fallback of 2 applies only when the argument is absent, since getInstance writes it
        // on every call.
        int columnCount = getArguments().getInt(COLUMNS, 2);
        // Fixed size tells the RecyclerView that adapter content changes do not alter its own
        // dimensions, so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The anonymous listener reads the fragment's listener field at click time, so it reaches
        // whichever parent is attached then.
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
        // The parent fragment must implement OnExplicitAnswerListener; any other parent makes this
        // cast throw ClassCastException.
        this.listener = (OnExplicitAnswerListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Binds each Answer to one button. Clicks report the answer's own getValue(), not its position
     * in the list.
     */
    private class AnswerListAdapter extends RecyclerView.Adapter<AnswerListAdapter.VHolder>{

        private ArrayList<Answer> options = new ArrayList<>();
        private OnValueSelectedListener listenerr = null;

        public AnswerListAdapter(ArrayList<Answer> options, OnValueSelectedListener listener){
            // The field keeps the caller's list itself rather than the empty list it started with.
            this.options = options;
            this.listenerr = listener;
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.a_answer_grid_view, parent, false);
            return new VHolder(view);
        }

        @Override
        public void onBindViewHolder(VHolder holder, int position) {
            // The click listener is set again on every bind, because a recycled holder would
            // otherwise keep the previous item's listener.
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
            // The number of cells equals the number of options; rows follow from this count and
            // the column count.
            return options.size();
        }

        /**
         * Caches the option button looked up once from a_answer_grid_view, so binding needs no
         * further lookups.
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
     * A narrow callback between the adapter and the fragment that carries only the selected
     * answer's value.
     */
    public interface OnValueSelectedListener{
        void onValue(int value);
    }
}
