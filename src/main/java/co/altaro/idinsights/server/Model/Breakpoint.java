/*
 * Holds the phase messages and notification settings for one event, parsed from server JSON.
 * createList turns a JSON array into Breakpoints, and find then picks the one that belongs to a
 * given event id.
 */
package co.altaro.idinsights.server.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Breakpoint {
    private int eventId;
    private String messagePhaseEnd;
    private String messagePhaseStart;
    private boolean showNotification;
    private String notificationText;
    /**
     * Read from the show_notification_after key; no unit is fixed by this class.
     */
    private int notificationOffset;

    public Breakpoint(int eventId, String messagePhaseEnd, String messagePhaseStart, boolean showNotification, String notificationText, int notificationOffset) {
        this.eventId = eventId;
        this.messagePhaseEnd = messagePhaseEnd;
        this.messagePhaseStart = messagePhaseStart;
        this.showNotification = showNotification;
        this.notificationText = notificationText;
        this.notificationOffset = notificationOffset;
    }

    public int getEventId() {
        return eventId;
    }

    public String getMessagePhaseEnd() {
        return messagePhaseEnd;
    }

    public String getMessagePhaseStart() {
        return messagePhaseStart;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public int getNotificationOffset() {
        return notificationOffset;
    }

    private static Breakpoint create(JSONObject json) throws JSONException {
        // show_notification counts as true only when it equals 1. Every listed key is required,
        // and a missing one throws JSONException.
        return new Breakpoint(json.getInt("event_id"),
                json.getString("message_end_phase"),
                json.getString("message_start_phase"),
                json.getInt("show_notification")==1,
                json.getString("notification_text"),
                json.getInt("show_notification_after"));
    }

    /**
     * The first malformed element throws, so no partial list reaches the caller.
     */
    public static List<Breakpoint> createList(JSONArray json) throws JSONException {
        List<Breakpoint> breakpoints = new ArrayList<>();
        for (int i=0; i<json.length(); i++)
            breakpoints.add(create(json.getJSONObject(i)));
        return breakpoints;
    }

    /**
     * Scans the list in order and returns the first Breakpoint whose event id matches, so with
     * duplicate ids the later entries are never found. Returns null when nothing matches, which
     * callers must check.
     */
    public static Breakpoint find(List<Breakpoint> breakpoints, int event_id) {
        for (Breakpoint b : breakpoints)
            if (b.getEventId()==event_id)
                return b;
        return null;
    }
}
