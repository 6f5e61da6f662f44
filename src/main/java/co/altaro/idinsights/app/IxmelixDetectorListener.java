package co.altaro.idinsights.app;

/**
 * The boolean returned by each call reports the outcome to the caller.
 */
public interface IxmelixDetectorListener {
    boolean startIxmelixIfEnabled();

    boolean stopIxmelixIfRunning();
}
