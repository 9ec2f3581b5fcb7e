package com.brarinix.zoemob.api.sync.responseObjects.quizzes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One answer row of a question, filled by QuestionDeserializer. All values are text.
 */
public class Answer {

    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    @Expose
    @SerializedName("lat")
    private String lat;

    @Expose
    @SerializedName("lon")
    private String lon;

    @Expose
    @SerializedName("columnAAnswer")
    private String columnAAnswer;

    @Expose
    @SerializedName("columnBAnswer")
    private String columnBAnswer;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getColumnAAnswer() {
        return columnAAnswer;
    }

    public void setColumnAAnswer(String columnAAnswer) {
        this.columnAAnswer = columnAAnswer;
    }

    public String getColumnBAnswer() {
        return columnBAnswer;
    }

    public void setColumnBAnswer(String columnBAnswer) {
        this.columnBAnswer = columnBAnswer;
    }
}
