/*
 * Carries one unsent online session row as read by OnlineSessionAdapter.getAll. Unlike the offline
 * log, toString prints createdAt as raw milliseconds.
 */
package co.altaro.idinsights.database.DBModels;

public class OnlineSessionLog {

    private int id;
    private int projectId;
    /**
     * The session id passed to OnlineSessionAdapter.createSession, which is separate from the row
     * id.
     */
    private int sessionId;
    private long createdAt;

    public OnlineSessionLog(int id, int projectId, int sessionId, long createdAt) {
        this.id = id;
        this.projectId = projectId;
        this.sessionId = sessionId;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "OnlineSessionLog{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", sessionId=" + sessionId +
                ", createdAt=" + createdAt +
                '}';
    }
}
