/*
 * Declares two boolean-returning hooks that implementers use to start and stop Affectiva
 * processing.
 */
package co.altaro.idinsights.app;

public interface AffectivaDetectorListener {
    boolean startAffectivaIfEnabled();

    boolean stopAffectivaIfRunning();
}
