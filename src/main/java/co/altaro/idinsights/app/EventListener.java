/*
 * Single no-argument callback with no data attached.
 */
package co.altaro.idinsights.app;

public interface EventListener {
    void onEvent();
}
