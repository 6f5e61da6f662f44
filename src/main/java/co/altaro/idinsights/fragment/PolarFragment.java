/*
 * Lets the user find a nearby Bluetooth LE strap and pick it, or open the how-to screen, or go on
 * without one. Once the activity exists, the list and buttons are wired and a timed scan starts;
 * the scan callback feeds matching devices into the inner list adapter, and choosing one stops the
 * scan and hands the device to the host activity. mScanning is the one flag that scanLeDevice
 * flips and setUi reads, so every start or stop goes through scanLeDevice to keep the button,
 * message and spinner in step. The host must implement AppListener and
 * PolarLeService.PolarDeviceListener, since onAttach casts it to both.
 */
package co.altaro.idinsights.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.polar.PolarLeService;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Project;

import java.util.ArrayList;
import java.util.List;

public class PolarFragment extends Fragment {

    /**
     * Length of one scan in milliseconds; a delayed stop is posted this long after each start, so
     * a scan ends by itself after ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    RecyclerView recyclerView;

    TextView msg;

    ProgressBar progressBar;

    Button scan, howTo, without;

    BluetoothAdapter mBluetoothAdapter;

    PolarDeviceAdapter polarDeviceAdapter;

    /**
     * True between a started scan and its matching stop; it keeps a scan from being started twice
     * or a stopped scan from being stopped again.
     */
    private boolean mScanning = false;

    /**
     * Created on the first scan start with the calling thread's looper; scans start only from
     * lifecycle and click callbacks, which run on the UI thread.
     */
    private Handler mHandler;

    AppListener listener = null;

    /**
     * Receives the chosen device; it is set in onAttach and cleared in onDetach.
     */
    PolarLeService.PolarDeviceListener polarDeviceListener = null;

    public static PolarFragment getInstance() {
        return new PolarFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a_fragment_polar, container, false);
    }

    /**
     * Only looks up views and sets texts here; click handlers and the first scan are set up in
     * onActivityCreated, after the Bluetooth adapter has been checked.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(AppText.getString("POLAR_STRAP_TITLE"));
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(AppText.getString("POLAR_STRAP_TITLE"));
        scan = (Button) view.findViewById(R.id.scan);
        howTo = (Button) view.findViewById(R.id.howTo);
        without = (Button) view.findViewById(R.id.without);
        howTo.setText(AppText.getString("HOW_TO_CONNECT_BUTTON"));
        msg = (TextView) view.findViewById(R.id.msg);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When no BluetoothManager or adapter is available, no buttons are wired; the user gets a
        // toast and is sent to POLAR_ERROR.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // Picking a row first stops any running scan so no more results arrive, then passes
            // the device to the host.
            polarDeviceAdapter = new PolarDeviceAdapter(new PolarDeviceSelectedListener() {
                @Override
                public void onPolarSelected(BluetoothDevice device) {
                    scanLeDevice(false);
                    polarDeviceListener.onPolarDeviceSelected(device);
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(polarDeviceAdapter);

            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanLeDevice(true);
                }
            });
            howTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanLeDevice(false);
                    listener.from(Navigation.POLAR_HOW_TO);
                }
            });
            // The skip button is shown only for test-mode respondents or those allowed to continue
            // without a strap, but its click handler is wired in every case.
            if (Project.getInstance().getRespondent().isTestMode() || Project.getInstance().getRespondent().isAllowWithout()){
                without.setVisibility(View.VISIBLE);
            }
            without.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanLeDevice(false);
                    listener.from(Navigation.POLAR_CONNECTED);
                }
            });
            // The first scan starts automatically when the screen appears, so results show up
            // without pressing scan.
            scanLeDevice(true);
        } else {
            Toast.makeText(getActivity(), "There was an error. Is your bluetooth enabled?", Toast.LENGTH_LONG).show();
            listener.from(Navigation.POLAR_ERROR);
        }

    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            if (device.getName() != null && device.getAddress() != null) {
                // Only devices that report both a name and an address, and whose name contains the
                // filter text, are listed; repeated reports of the same device are dropped by
                // addDevice.
                if (device.getName().contains("Polar")) {
                    polarDeviceAdapter.addDevice(device);
                }
            }
        }
    };

    /**
     * Single entry point for starting and stopping the scan. A start while already scanning does
     * nothing, so a second press never posts a second timeout. Example: a start at t=0 posts a
     * stop for t=10000 ms; if a device is picked at t=4000 the stop path runs then and clears the
     * pending stop. setUi runs on every call, even when nothing changed.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (!mScanning) {
                mScanning = true;
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                // The timeout is posted before startLeScan; if the start fails, the posted stop
                // later finds mScanning false and only refreshes the UI.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false);
                    }
                }, SCAN_PERIOD);
                // startLeScan returns false when the adapter will not scan, for example with
                // Bluetooth off; clearing the flag lets the next press of scan try again.
                if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                    mScanning = false;
                    Toast.makeText(getActivity(), "There was an error. Is your bluetooth enabled?", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (mScanning) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // An earlier scan's pending stop would otherwise end the next scan early.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        setUi();
    }

    /**
     * While scanning, the scan button is blank and disabled and the spinner shows; otherwise the
     * button is labelled and enabled, and the spinner is hidden but keeps its space.
     */
    private void setUi() {
        if (mScanning) {
            msg.setText(AppText.getString("POLAR_STRAP_SCANNING_MSG"));
            scan.setText("");
            scan.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            msg.setText(AppText.getString("POLAR_STRAP_START_SCANNING_MSG"));
            scan.setText(AppText.getString("POLAR_STRAP_START_SCANNING_BUTTON"));
            scan.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException at attach time if the activity does not implement
        // the interface.
        listener = (AppListener) activity;
        polarDeviceListener = (PolarLeService.PolarDeviceListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        polarDeviceListener = null;
    }

    /**
     * Lets the list adapter report a tapped row without knowing about the scan or the host
     * activity.
     */
    interface PolarDeviceSelectedListener {
        void onPolarSelected(BluetoothDevice device);
    }

    /**
     * Keeps discovered devices in the order found and shows each with its name, address and a
     * connect button that reports the device to the listener.
     */
    private class PolarDeviceAdapter extends RecyclerView.Adapter<PolarDeviceAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView deviceName, deviceAddress;
            Button connect;

            public MyViewHolder(View view) {
                super(view);
                deviceName = (TextView) view.findViewById(R.id.device_name);
                deviceAddress = (TextView) view.findViewById(R.id.device_address);
                connect = (Button) view.findViewById(R.id.connect);
            }
        }

        private List<BluetoothDevice> devices = new ArrayList<>();

        private PolarDeviceSelectedListener listener = null;

        PolarDeviceAdapter(PolarDeviceSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * BluetoothDevice equality compares hardware addresses, so a device seen again during the
         * scan is listed once; new rows are appended and announced with notifyItemInserted so the
         * item animator runs.
         */
        void addDevice(BluetoothDevice device) {
            if (!devices.contains(device)) {
                devices.add(device);
                notifyItemInserted(devices.size() - 1);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.a_holder_polar, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final BluetoothDevice device = devices.get(position);
            holder.deviceName.setText(device.getName());
            holder.deviceAddress.setText(device.getAddress());
            // A fresh listener is bound on each bind, so a recycled holder always reports the
            // device at its current position.
            holder.connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPolarSelected(device);
                }
            });
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

}
