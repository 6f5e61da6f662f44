/*
 * Links a Bluetooth LE heart-rate device to a PolarDataListener by starting and binding
 * PolarLeService, then reacting to the actions that service broadcasts. connect() must come first.
 * When the binding arrives, the service is initialised, the receiver is registered, and a
 * connection to the device address is requested. When services are discovered, the manager
 * searches them for the heart rate measurement characteristic and turns on notifications for it.
 * Later data broadcasts carry heart rate and RR interval extras, which are passed to the listener.
 * close() releases the receiver, the binding and the started service; startForDebug feeds the
 * listener random values once a second with no device involved.
 */
package co.altaro.idinsights.polar;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.altaro.idinsights.utils.Utils;

import java.util.List;
import java.util.UUID;

public class PolarLeManager {

    private BluetoothDevice device;
    private Context context;
    /**
     * Assigned in onServiceConnected and set to null in onServiceDisconnected.
     */
    private PolarLeService mService;

    /**
     * Assigned by findHRcharacteristic when it finds a match; notifications are enabled on it
     * after service discovery.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private boolean mConnected=false;
    /**
     * Set only once onServiceConnected has registered the receiver. close() checks it because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered=false;

    private PolarDataListener listener;

    public PolarLeManager(Context context,BluetoothDevice device,PolarDataListener listener) {
        Log.d("applog","PolarLeManager constructor");
        this.context=context;
        this.device=device;
        this.listener=listener;
    }

    public void connect(){
        // The service is both started and bound, so it does not end when only the binding goes;
        // close() stops it explicitly.
        Intent gattServiceIntent = new Intent(context, PolarLeService.class);
        context.startService(gattServiceIntent);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Releases what connect() took: the receiver, the binding and the started service.
    public void close(){
        if(mReceiverRegistered)
            context.unregisterReceiver(mGattUpdateReceiver);
        // close() expects connect() to have run, since unbindService with a connection that was
        // never bound throws IllegalArgumentException.
        context.unbindService(mServiceConnection);
        context.stopService(new Intent(context, PolarLeService.class));
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service object itself
            // for direct calls.
            mService = ((PolarLeService.LocalBinder) service).getService();
            // If init fails, the listener gets a failure; no receiver is registered and no
            // connection is attempted.
            if (!mService.init()) {
                Log.d("applog","Unable to initialize bluetooth!");
                listener.onFailure("Unable to initialize bluetooth");
            }
            else {
                context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                mReceiverRegistered=true;
                // The boolean only reports whether the request was issued. The outcome arrives
                // later as a GATT broadcast handled by mGattUpdateReceiver.
                boolean result=mService.connect(device.getAddress());
                Log.d("applog","Connect request result=" + result);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    // Handles the connection, service discovery and data events broadcast by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch(action){
                case "co.altaro.idinsights.ACTION_GATT_CONNECTED":
                    mConnected = true;
                    Log.d("applog","Manager:connected");
                    break;
                case "co.altaro.idinsights.ACTION_GATT_DISCONNECTED":
                    mConnected = false;
                    listener.onDisconnected();

                    Log.d("applog","Manager:disconnected");
                    break;
                case "co.altaro.idinsights.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.d("applog","Manager:service discovered");
                    // The listener is told it is connected at service discovery, not at the GATT
                    // connected broadcast, so onConnected arrives once services can be searched.
                    listener.onConnected();
                    // A missing heart-rate characteristic reports the same failure message through
                    // either branch.
                    if(findHRcharacteristic(mService.getSupportedGattServices())){
                        Log.d("applog","found hr");
                        if (mNotifyCharacteristic != null) {
                            mService.setCharacteristicNotification(mNotifyCharacteristic, true);
                        }
                        else {
                            listener.onFailure("Failed to found hr characteristic");
                        }
                    }
                    else {
                        listener.onFailure("Failed to found hr characteristic");
                    }
                    break;
                case "co.altaro.idinsights.ACTION_DATA_AVAILABLE":
                    // When the extras are absent, the listener receives the defaults: -100 for
                    // heart rate and -1 for the RR interval.
                    int hr=intent.getIntExtra("co.altaro.idinsights.ACTION_DATA_HEART_RATE",-100);
                    float rrInterval=intent.getFloatExtra("co.altaro.idinsights.ACTION_DATA_RR_INTERVAL",-1);

                    listener.onData(hr, rrInterval);
                    break;
            }
        }
    };

    /**
     * Returns true at the first characteristic whose UUID matches heart rate measurement, storing
     * it in mNotifyCharacteristic. A null list or no match returns false and leaves the field
     * unchanged.
     */
    private boolean findHRcharacteristic(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return false;
        for (BluetoothGattService service : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =service.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if(UUID.fromString(PolarGattAttributes.HEART_RATE_MEASUREMENT).equals(gattCharacteristic.getUuid())) {
                    Log.d("applog","found hr characteristic");
                    mNotifyCharacteristic=gattCharacteristic;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Registers exactly the four actions handled by the receiver's switch; broadcasts with other
     * actions never reach it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("co.altaro.idinsights.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("co.altaro.idinsights.ACTION_GATT_CONNECTED");
        intentFilter.addAction("co.altaro.idinsights.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("co.altaro.idinsights.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    public interface PolarDataListener{

        void onConnected();

        void onData(int hr, float rrInterval);

        void onFailure(String errorMessage);

        void onDisconnected();
    }

    public void startForDebug(){
        // The Handler uses the calling thread's looper, so this must run on a thread that has one,
        // such as the main thread.
        final Handler handler=new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each run sends a heart rate from Utils.randInt(0,100) and an RR interval from
                // Math.random(), which lies in [0,1). It then reposts itself 1000 ms later, so
                // data keeps arriving about once a second.
                listener.onData(Utils.randInt(0,100),(float) Math.random());
                handler.postDelayed(this,1000);
            }
        });
    }

}
