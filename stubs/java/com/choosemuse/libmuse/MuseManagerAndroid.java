/*
 * A stand-in written for this app for the Muse headband SDK, which no package registry serves and
 * no real headband is reached through. While listening, the manager "finds" one low-energy
 * headband (a simulated Muse) after a short scan and tells its listener.
 */
package com.choosemuse.libmuse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class MuseManagerAndroid {

    private static MuseManagerAndroid instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Muse> muses = new ArrayList<>();
    private MuseListener listener;

    private final Runnable found = new Runnable() {
        @Override
        public void run() {
            if (muses.isEmpty()) {
                muses.add(new Muse("Muse-0A1B", "02:00:00:00:0A:1B"));
            }
            if (listener != null) {
                listener.museListChanged();
            }
        }
    };

    public static MuseManagerAndroid getInstance() {
        if (instance == null) {
            instance = new MuseManagerAndroid();
        }
        return instance;
    }

    /** The simulated scan needs no context. */
    public void setContext(Context context) {
    }

    public void setMuseListener(MuseListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        handler.removeCallbacks(found);
        handler.postDelayed(found, 1000);
    }

    public void stopListening() {
        handler.removeCallbacks(found);
    }

    public ArrayList<Muse> getMuses() {
        return new ArrayList<>(muses);
    }
}
