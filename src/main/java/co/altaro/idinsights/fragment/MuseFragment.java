/*
 * Lets the user pick a Muse headband from a list and shows how the connection went. The host
 * activity, as ConnectMuseListener, feeds found headbands in through updateAdapter and reports
 * results through headbandConnected or headbandConnectionFailed. The fragment sends taps and
 * refreshes back through conn. It calls conn.updateable(true) when the list is set up or refreshed
 * and updateable(false) once a headband is chosen. After success it adds an EEG Device to the
 * project and, 2500 ms later, reports MUSE_CONNECTED.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.ConnectMuseListener;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Device;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.utils.Utils;

import com.choosemuse.libmuse.Muse;

import java.util.ArrayList;
import java.util.List;

public class MuseFragment extends Fragment {

    /**
     * Delay in milliseconds between showing the success message and navigating on.
     */
    private static final int waitAfterConnected = 2500;

    RelativeLayout layout;
    LinearLayout layoutNoHeadbands;
    RecyclerView headbands;
    ConnectMuseListener conn = null;
    AppListener listener = null;
    Dialog progress;
    LinearLayout success, failure, list_lay;
    TextView successMsg;
    ImageButton refresh;

    public static MuseFragment getInstance() {
        return new MuseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_muse, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = (RelativeLayout) view.findViewById(R.id.layout);
        layoutNoHeadbands = (LinearLayout) view.findViewById(R.id.layout_no_headbands);
        headbands = (RecyclerView) view.findViewById(R.id.headbands_list);
        success = (LinearLayout) view.findViewById(R.id.success);
        successMsg = (TextView) view.findViewById(R.id.success_msg);
        ((TextView)view.findViewById(R.id.failure_msg)).setText(AppText.getString("MUSE_HEADBAND_FAILURE"));
        ((TextView) view.findViewById(R.id.title)).setText(AppText.getString("MUSE_HEADBAND_CONNECT_TITLE"));
        ((TextView) view.findViewById(R.id.subtitle)).setText(AppText.getString("MUSE_HEADBAND_CONNECT_SUBTITLE"));
        failure = (LinearLayout) view.findViewById(R.id.failure);
        list_lay = (LinearLayout) view.findViewById(R.id.list_lay);
        refresh = (ImageButton) view.findViewById(R.id.refresh);
    }

    /**
     * Created in onActivityCreated; updateAdapter needs it to exist.
     */
    HeadbandListAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progress = Utils.makeProgressDialog(getActivity());
        // Choosing a headband shows a toast and the progress dialog, then asks the activity to
        // connect. headbandConnected or headbandConnectionFailed dismisses the dialog.
        adapter = new HeadbandListAdapter(new HeadbandSelectedListener() {
            @Override
            public void onHeadbandSelected(Muse muse) {
                Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.headband_trying_to_connect), muse.getName()), Toast.LENGTH_SHORT).show();
                progress.show();
                conn.onHeadbandConnect(muse);
                conn.updateable(false);
            }
        });
        headbands.setLayoutManager(new LinearLayoutManager(getActivity()));
        headbands.setAdapter(adapter);

        // Refresh hides the failure panel and shows the no-headbands layout until updateAdapter
        // reports a list.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failure.setVisibility(View.INVISIBLE);
                layoutNoHeadbands.setVisibility(View.VISIBLE);
                conn.refreshList();
                conn.updateable(true);
            }
        });

        conn.updateable(true);
    }

    /**
     * An empty list shows the no-headbands layout and hides the list. The adapter keeps this list
     * object itself rather than a copy.
     */
    public void updateAdapter(List<Muse> list) {
        if (list.size() > 0) {
            layoutNoHeadbands.setVisibility(View.GONE);
            list_lay.setVisibility(View.VISIBLE);
        } else {
            layoutNoHeadbands.setVisibility(View.VISIBLE);
            list_lay.setVisibility(View.GONE);
        }
        adapter.setMuses(list);
    }

    public void headbandConnected(Muse muse) {
        progress.dismiss();
        // The connected headband is stored on the project as a Device of type EEG, with its name
        // and MAC address.
        Project.getInstance().addDevice(new Device("EEG", muse.getName(), muse.getMacAddress()));
        list_lay.setVisibility(View.INVISIBLE);
        success.setVisibility(View.VISIBLE);
        successMsg.setText(String.format(getActivity().getResources().getString(R.string.headband_connected_msg), muse.getName()));
        // The Handler is tied to the calling thread's looper, so the navigation runs on that
        // thread after waitAfterConnected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have detached during the delay; its listener is null then.
                if (listener != null) {
                    listener.from(Navigation.MUSE_CONNECTED);
                }
            }
        }, waitAfterConnected);
    }

    public void headbandConnectionFailed() {
        progress.dismiss();
        // The list is hidden so the failure panel shows alone; refresh brings the list back.
        list_lay.setVisibility(View.GONE);
        failure.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException.
        conn = (ConnectMuseListener) activity;
        listener = (AppListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        conn = null;
        listener = null;
    }
    
    // -------- Headband ---------

    interface HeadbandSelectedListener {
        void onHeadbandSelected(Muse muse);
    }

    /**
     * Lists headbands by name and reports the tapped one to the selection listener given to its
     * constructor.
     */
    class HeadbandListAdapter extends RecyclerView.Adapter<HeadbandListAdapter.MyViewHolder> {

        private List<Muse> muses = new ArrayList<>();
        private HeadbandSelectedListener listener;

        HeadbandListAdapter(HeadbandSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        void setMuses(List<Muse> muses) {
            this.muses = muses;
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_muses_view, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The final local is captured so that each row's click reports the Muse bound to it;
            // the listener is reset each time a holder is reused.
            final Muse m = muses.get(position);
            holder.text.setText(m.getName());
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHeadbandSelected(m);
                }
            });
        }

        @Override
        public int getItemCount() {
            return muses.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView text;
            MyViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.muse_name);
                text.setClickable(true);
            }
        }
    }

}
