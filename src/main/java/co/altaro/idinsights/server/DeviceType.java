/*
 * Holds the two device category labels as String constants.
 */
package co.altaro.idinsights.server;

public interface DeviceType {
    String EEG = "EEG";
    String ECG = "ECG";
}
