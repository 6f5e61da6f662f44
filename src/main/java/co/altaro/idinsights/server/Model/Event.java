/*
 * Models one item of a project's event sequence: its id, type, question text, answers, a free-form
 * attrs object and optional grouping. create parses server JSON; group_name, group_id and
 * is_question_after may be absent and then get defaults, while every other key is required. The
 * typed attribute getters read attrs by name and return the caller's default when the key is
 * missing or cannot be read.
 */
package co.altaro.idinsights.server.Model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * groupId value meaning the event belongs to no one-screen group. It is used when group_id is
     * absent or when the seven-argument constructor builds the event.
     */
    public static final int NOT_IN_ONE_SCREEN_GROUP = -1;

    private int id;
    private String type;
    private String question;
    private ArrayList<Answer> answers = new ArrayList<>();
    private JSONObject attrs;
    private String special;
    private String groupName;
    private int groupId;
    private boolean isQuestionAfter;

    public Event(int id, String type, String question, ArrayList<Answer> answers, JSONObject attrs,
                 String special, String groupName, int groupId, boolean isQuestionAfter) {
        this.id = id;
        this.type = type;
        this.question = question;
        this.answers = answers;
        this.attrs = attrs;
        this.special = special;
        this.groupName = groupName;
        this.groupId = groupId;
        this.isQuestionAfter = isQuestionAfter;
    }

    /**
     * Same as the full constructor, with groupName set to "" and groupId set to
     * NOT_IN_ONE_SCREEN_GROUP.
     */
    public Event(int id, String type, String question, ArrayList<Answer> answers, JSONObject attrs,
                 String special, boolean isQuestionAfter) {
        this.id = id;
        this.type = type;
        this.question = question;
        this.answers = answers;
        this.attrs = attrs;
        this.special = special;
        this.groupName = "";
        this.groupId = NOT_IN_ONE_SCREEN_GROUP;
        this.isQuestionAfter = isQuestionAfter;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getQuestion() {
        return question;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public String getSpecial() {
        return special;
    }

    public JSONObject getAttrs() {
        return attrs;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Any integer above zero is true, so 1 and 5 give true while 0 and -1 give false. A value that
     * cannot be read as an int prints the error and yields _default.
     */
    public boolean getBooleanAttr(String name, boolean _default) {
        if (attrs.has(name)) {
            try {
                return attrs.getInt(name) > 0;
            } catch (JSONException e) {
                e.printStackTrace();
                return _default;
            }
        } else {
            return _default;
        }
    }

    public int getIntAttr(String name, int _default) {
        if (attrs.has(name)) {
            try {
                return attrs.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
                return _default;
            }
        } else {
            return _default;
        }
    }

    /**
     * Returns _default only when the key is absent or the read fails; a present empty string is
     * returned as it is.
     */
    public String getStringAttr(String name, String _default) {
        if (attrs.has(name)) {
            try {
                return attrs.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
                return _default;
            }
        } else {
            return _default;
        }
    }

    public static Event create(JSONObject json) throws JSONException {
        String groupName = json.has("group_name") ? json.getString("group_name") : "";
        int groupId = json.has("group_id") ? json.getInt("group_id") : NOT_IN_ONE_SCREEN_GROUP;
        // Only the integer 1 sets this flag; an absent key or any other number leaves it false.
        boolean isQuestionAfter = json.has("is_question_after") ? json.getInt("is_question_after") == 1 : false;
        return new Event(
                json.getInt("id"),
                json.getString("type"),
                json.getString("question"),
                Answer.createList(json.getJSONArray("answers")),
                json.getJSONObject("attrs"),
                json.getString("special"),
                groupName,
                groupId,
                isQuestionAfter
        );
    }

    @Override
    public String toString() {
        // Each answer is followed by a comma, so two answers render as [{answer=a,
        // value=1},{answer=b, value=2},].
        String answersS = "[";
        for(Answer a : answers) {
            answersS += "{answer=" + a.getAnswer() + ", value=" + a.getValue() + "},";
        }
        answersS += "]";

        return "Event{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", question='" + question + '\'' +
                ", attrs=" + attrs.toString() +
                ", answers= " + answersS + '\'' +
                '}';
    }

    public boolean isQuestionAfter() {
        return isQuestionAfter;
    }
}
