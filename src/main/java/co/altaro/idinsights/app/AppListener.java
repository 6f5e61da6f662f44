/*
 * Callback that receives a Navigation value from a screen or step.
 */
package co.altaro.idinsights.app;

public interface AppListener {
    void from(Navigation navigation);
}
