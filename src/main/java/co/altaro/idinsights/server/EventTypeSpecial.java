/*
 * Holds the single special event type value as a String constant.
 */
package co.altaro.idinsights.server;

public interface EventTypeSpecial {
    String IMAGE_SCROLL = "IMAGE_SCROLL";
}
