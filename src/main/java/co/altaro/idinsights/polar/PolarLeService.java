package co.altaro.idinsights.polar;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the heart-rate strap and broadcasts its state and data
 * (see PolarLeManager for the receiving side).
 */
public class PolarLeService extends Service {

    private static final String ACTION_GATT_CONNECTED = "co.altaro.idinsights.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "co.altaro.idinsights.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "co.altaro.idinsights.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "co.altaro.idinsights.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_HEART_RATE = "co.altaro.idinsights.ACTION_DATA_HEART_RATE";
    private static final String EXTRA_RR_INTERVAL = "co.altaro.idinsights.ACTION_DATA_RR_INTERVAL";

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    public interface PolarDeviceListener {
        void onPolarDeviceSelected(BluetoothDevice device);
    }

    public class LocalBinder extends Binder {
        public PolarLeService getService() {
            return PolarLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Returns false when the device has no Bluetooth adapter
    public boolean init() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    // null until connect has been called
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    // Also writes the client configuration descriptor, without which the strap sends no notifications
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(PolarGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only the heart rate measurement has notifications enabled
            for (Intent intent : dataIntents(characteristic.getValue())) {
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Reads a Heart Rate Measurement value (characteristic 0x2A37). Flags bit 0: the heart rate is
     * uint16 instead of uint8; bit 3: 2 bytes of energy expended follow it; bit 4: RR intervals
     * follow, each uint16 in 1/1024 s. Gives one ACTION_DATA_AVAILABLE intent per RR interval, in
     * the order sent, with the RR interval in seconds; one intent with RR -1 when there is none.
     * For example {0x10, 72, 0x00, 0x04} gives heart rate 72 and RR 1.0.
     */
    static List<Intent> dataIntents(byte[] value) {
        int flags = value[0];
        int offset = 1;
        int heartRate;
        if ((flags & 0x01) == 0) {
            heartRate = value[offset] & 0xFF;
            offset += 1;
        } else {
            heartRate = (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
            offset += 2;
        }
        if ((flags & 0x08) != 0) {
            offset += 2;
        }

        List<Float> rrIntervals = new ArrayList<>();
        if ((flags & 0x10) != 0) {
            for (; offset + 1 < value.length; offset += 2) {
                rrIntervals.add(((value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8)) / 1024f);
            }
        }
        if (rrIntervals.isEmpty()) {
            rrIntervals.add(-1f);
        }

        List<Intent> intents = new ArrayList<>();
        for (float rr : rrIntervals) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_HEART_RATE, heartRate);
            intent.putExtra(EXTRA_RR_INTERVAL, rr);
            intents.add(intent);
        }
        return intents;
    }
}
