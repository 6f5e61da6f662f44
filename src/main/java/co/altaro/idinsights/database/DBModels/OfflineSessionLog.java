/*
 * Carries one closed, unsent offline session row as read by OfflineSessionAdapter.getAll: project,
 * respondent, product and creation time, with getters and no setters.
 */
package co.altaro.idinsights.database.DBModels;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OfflineSessionLog {

    private int id;
    private int projectId;
    private int respondentId;
    private int productId;
    /**
     * Epoch milliseconds, as stored from System.currentTimeMillis().
     */
    private long createdAt;

    public OfflineSessionLog(int id, int projectId, int respondentId, int productId, long createdAt) {
        this.id = id;
        this.projectId = projectId;
        this.respondentId = respondentId;
        this.productId = productId;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getRespondentId() {
        return respondentId;
    }

    public int getProductId() {
        return productId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call. The pattern has no seconds and uses the default
        // locale and time zone, so two rows created within the same minute print the same
        // createdAt.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
        Date resultDate = new Date(createdAt);
        return "OfflineSessionLog{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", respondentId=" + respondentId +
                ", productId=" + productId +
                ", createdAt=" + sdf.format(resultDate) +
                '}';
    }
}
