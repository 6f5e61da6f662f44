package co.altaro.idinsights.app;

import java.util.ArrayList;

/**
 * Signal quality comes as a list; battery comes as the charge in percent.
 */
public interface MuseInfoListener {
    void onSignalQuality(ArrayList<Double> signalQualityData);

    void onBattery(int percent);
}
