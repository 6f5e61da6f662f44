/*
 * Named steps of the app's flow, passed to AppListener.from to report which screen or step is
 * calling.
 */
package co.altaro.idinsights.app;

public enum Navigation {
    START_PROJECT,
    POLAR_CONNECTED,
    POLAR_HOW_TO,
    POLAR_ERROR,
    CHOOSE_MUSE,
    CHOOSE_MUSE_EXPLICIT,
    MUSE_CONNECTED,
    FROM_SIGNAL,
    START_SESSION,
    END,
    FROM_CALIBRATION,
    CONTINUE_SESSION,
    FROM_SESSION_CONTINUE,
    BREAKPOINT_MESSAGE,
    BREAKPOINT
}
