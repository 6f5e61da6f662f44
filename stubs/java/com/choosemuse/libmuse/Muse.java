/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through: a simulated headband. Connecting sends CONNECTED to the
 * connection listeners; then, while data transmission is enabled, it sends EEG and sensor-fit
 * packets four times a second and a battery packet every few seconds to the data listeners
 * registered for those types. The values are made up: EEG around 850 microvolts, every sensor a
 * good fit, the battery at 88 percent.
 */
package com.choosemuse.libmuse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Random;

public class Muse {

    private final String name;
    private final String macAddress;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final ArrayList<MuseConnectionListener> connectionListeners = new ArrayList<>();
    private final EnumMap<MuseDataPacketType, ArrayList<MuseDataListener>> dataListeners =
            new EnumMap<>(MuseDataPacketType.class);
    private boolean transmitting;
    private int tick;

    private final Runnable connect = new Runnable() {
        @Override
        public void run() {
            MuseConnectionPacket packet = new MuseConnectionPacket(ConnectionState.CONNECTED);
            for (MuseConnectionListener l : new ArrayList<>(connectionListeners)) {
                l.receiveMuseConnectionPacket(packet, Muse.this);
            }
            tick = 0;
            handler.post(data);
        }
    };

    private final Runnable data = new Runnable() {
        @Override
        public void run() {
            if (!transmitting || dataListeners.isEmpty()) {
                return;
            }
            double t = tick / 4.0;
            Double[] eeg = new Double[4];
            for (int i = 0; i < 4; i++) {
                eeg[i] = 850 + 30 * Math.sin(2 * Math.PI * (t / 2 + i / 4.0)) + 10 * random.nextGaussian();
            }
            send(MuseDataPacketType.EEG, eeg);
            send(MuseDataPacketType.HSI_PRECISION, 1.0, 1.0, 1.0, 1.0);
            if (tick % 20 == 0) {
                send(MuseDataPacketType.BATTERY, 88.0);
            }
            tick++;
            handler.postDelayed(this, 250);
        }
    };

    Muse(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    private void send(MuseDataPacketType type, Double... values) {
        ArrayList<MuseDataListener> listeners = dataListeners.get(type);
        if (listeners == null) {
            return;
        }
        MuseDataPacket packet = new MuseDataPacket(type, new ArrayList<>(Arrays.asList(values)));
        for (MuseDataListener l : new ArrayList<>(listeners)) {
            l.receiveMuseDataPacket(packet, this);
        }
    }

    public boolean isLowEnergy() {
        return true;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void unregisterAllListeners() {
        connectionListeners.clear();
        dataListeners.clear();
    }

    public void registerConnectionListener(MuseConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void registerDataListener(MuseDataListener listener, MuseDataPacketType type) {
        if (!dataListeners.containsKey(type)) {
            dataListeners.put(type, new ArrayList<MuseDataListener>());
        }
        dataListeners.get(type).add(listener);
    }

    public void enableDataTransmission(boolean enable) {
        transmitting = enable;
    }

    /** Connects in the background: the CONNECTED packet follows about a second later. */
    public void runAsynchronously() {
        handler.removeCallbacks(connect);
        handler.removeCallbacks(data);
        handler.postDelayed(connect, 1000);
    }
}
