package co.altaro.idinsights.app;

import java.util.ArrayList;

/**
 * Signal quality comes as a list; battery comes as minutes remaining.
 */
public interface MuseInfoListener {
    void onSignalQuality(ArrayList<Double> signalQualityData);

    void onBattery(int minutes);
}
