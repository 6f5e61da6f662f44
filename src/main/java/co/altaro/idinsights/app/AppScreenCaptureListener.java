/*
 * Callback to start screen recording into an absolute path, and stop it.
 */
package co.altaro.idinsights.app;

public interface AppScreenCaptureListener {
    void startScreenRecording(String absFilePath);

    void stopScreenRecording();
}
