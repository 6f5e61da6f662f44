/*
 * Lists the projects saved in the local database and lets the user pick one. Once the activity
 * exists, the fragment reads all stored (code, name) pairs. An empty list only replaces the title
 * text with a hint. Otherwise an adapter shows one row per pair, and tapping a row sends that
 * project's code to the host activity as ON_PROJECT_CODE_EXIST under the key "code". The host
 * activity is the listener only between onAttach and onDetach.
 */
package co.altaro.idinsights.fragment.OfflineFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.OfflineNavigation;
import co.altaro.idinsights.app.OfflineNavigationListener;
import co.altaro.idinsights.database.DBAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OfflineChooseExistingProjectFragment extends Fragment {
    /**
     * The host activity, set in onAttach and null after onDetach.
     */
    OfflineNavigationListener listener;

    RecyclerView recyclerView;
    TextView title;

    /**
     * The bundle is stored as arguments, but nothing in this class reads it back.
     */
    public static OfflineChooseExistingProjectFragment getInstance(Bundle bundle) {
        OfflineChooseExistingProjectFragment fragment = new OfflineChooseExistingProjectFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_fragment_choose_existing_project, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        title = (TextView) view.findViewById(R.id.title);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Tells RecyclerView that its size does not depend on the adapter's content; the adapter
        // is set at most once here.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Uses the layout manager's orientation, vertical by default, so dividers fall between
        // rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so title and recyclerView are already bound when the list is
        // filled.
        super.onActivityCreated(savedInstanceState);

        try {
            // Each pair holds the project code first and its name second, as the adapter expects.
            List<Pair<String, String>> projects = DBAdapter.getInstance().Project().getAllProjects();

            // With no projects no adapter is set at all, and only the title text changes.
            if(projects.size() == 0) {
                title.setText("Project list is empty. You should load project first!");
            } else {
                recyclerView.setAdapter(new MyAdapter(projects, new OnProjectListener() {
                    @Override
                    public void onProject(String code) {
                        Bundle bundle = new Bundle();
                        bundle.putString("code", code);

                        // listener here resolves to the fragment's field, not the adapter's,
                        // because the anonymous OnProjectListener has no field of that name.
                        listener.from(OfflineNavigation.ON_PROJECT_CODE_EXIST, bundle);
                    }
                }));
            }
        } catch (JSONException e) {
            // On a read failure the error is only logged; the list stays blank and the title keeps
            // its layout text.
            e.printStackTrace();
            Log.d("devlog", e.toString());
        }
    }

    /**
     * This method is called only once the Fragment is attached to an Activity
     */
    @Override
    public void onAttach(Activity activity) {
        // The host must implement OfflineNavigationListener, otherwise the cast below throws
        // ClassCastException.
        super.onAttach(activity);

        // associate listener with this activity
        this.listener = (OfflineNavigationListener) activity;
    }

    /**
     * This method is called when this fragment is about to be detached from hosting activity
     */
    @Override
    public void onDetach() {
        // Row clicks after this point would see a null host listener.
        super.onDetach();

        // de-associate listener with this activity
        this.listener = null;
    }

    /**
     * Callback from the adapter to the fragment, which receives the code of the tapped project.
     */
    public interface OnProjectListener {
        public void onProject(String code);
    }

    /**
     * An inner class: it shares the fragment instance, but it keeps its own listener field, which
     * shadows the fragment's field inside its methods.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        OnProjectListener listener;
        /**
         * The empty default list is replaced by the constructor, which keeps the caller's list
         * reference.
         */
        List<Pair<String, String>> projects = new ArrayList<>(); // first is code, second is name

        public MyAdapter(List<Pair<String, String>> projects, OnProjectListener listener) {
            this.projects = projects;
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_projects_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Reads the position from the holder rather than the position parameter; both are
            // equal while binding.
            holder.name.setText(projects.get(holder.getAdapterPosition()).second);
            holder.code.setText(projects.get(holder.getAdapterPosition()).first);

            // A fresh click listener is attached on every bind, replacing the one left by the row
            // this recycled holder showed before.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                // The position is read again at click time, so the code sent matches the row as it
                // currently appears.
                @Override
                public void onClick(View view) {
                    // return the code of the selected project
                    listener.onProject(projects.get(holder.getAdapterPosition()).first);
                }
            });
        }

        @Override
        public int getItemCount() {
            return projects.size();
        }

        /**
         * Caches the row's views, looked up once per inflated layout, so binding does not search
         * the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView name, code;

            public ViewHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                name = (TextView) itemView.findViewById(R.id.name);
                code = (TextView) itemView.findViewById(R.id.code);
            }
        }
    }
}
