/*
 * String constants for the event type values, such as TEXT, VIDEO and CAMERA_VIDEO, each equal to
 * its name.
 */
package co.altaro.idinsights.server;

public interface EventType {
    String TEXT = "TEXT";
    String LINK = "LINK";
    String VIDEO = "VIDEO";
    String IMAGE = "IMAGE";
    String OPEN_ENDED = "OPEN_ENDED";
    String SPEECH = "SPEECH";
    String CAMERA = "CAMERA";
    String CAMERA_VIDEO = "CAMERA_VIDEO";
}
