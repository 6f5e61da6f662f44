/*
 * Holds one row read back from the attribute log: its row id, the respondent it belongs to, and
 * the attribute list as the text it was stored with.
 */
package co.altaro.idinsights.database.DBModels;

public class OfflineAttributes {

    private int id;
    private int respondentId;
    /**
     * JSON array text as written by AttributeAdapter.insert; it is not parsed here.
     */
    private String attributes;

    public OfflineAttributes(int id, int respondentId, String attributes) {
        this.id = id;
        this.respondentId = respondentId;
        this.attributes = attributes;
    }

    public int getId() {
        return id;
    }

    public int getRespondentId() {
        return respondentId;
    }

    public String getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "OfflineAttributes{" +
                "id=" + id +
                ", respondentId=" + respondentId +
                ", attributes='" + attributes + '\'' +
                '}';
    }
}
