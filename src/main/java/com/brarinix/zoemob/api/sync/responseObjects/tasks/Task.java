/*
 * Models one task entry from a sync response, pairing the task text with its answer type, the
 * given answer and several time values, each mapped by Gson from the JSON key named above it.
 */
package com.brarinix.zoemob.api.sync.responseObjects.tasks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Task {

    @SerializedName("task")
    @Expose
    public String task;
    @SerializedName("answerType")
    @Expose
    public String answerType;
    /**
     * The answer is kept as text whatever answerType says, so a numeric or choice answer must be
     * parsed by the caller.
     */
    @SerializedName("answer")
    @Expose
    public String answer;
    /**
     * Time values are boxed Integer, so each is null when its key is absent. Arithmetic on them,
     * such as adding secondsAfterStartTime to a start time, must check for null first, or unboxing
     * throws NullPointerException.
     */
    @SerializedName("secondsAfterStartTime")
    @Expose
    public Integer secondsAfterStartTime;
    @SerializedName("answerTime")
    @Expose
    public Integer answerTime;
    @SerializedName("taskTime")
    @Expose
    public Integer taskTime;
    @SerializedName("notifyTime")
    @Expose
    public Integer notifyTime;
    @SerializedName("toleranceTime")
    @Expose
    public Integer toleranceTime;

    public Integer getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(Integer taskTime) {
        this.taskTime = taskTime;
    }

    public Integer getNotifyTime() {
        return notifyTime;
    }

    public void setNotifyTime(Integer notifyTime) {
        this.notifyTime = notifyTime;
    }

    public Integer getToleranceTime() {
        return toleranceTime;
    }

    public void setToleranceTime(Integer toleranceTime) {
        this.toleranceTime = toleranceTime;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getAnswerType() {
        return answerType;
    }

    public void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public Integer getSecondsAfterStartTime() {
        return secondsAfterStartTime;
    }

    public void setSecondsAfterStartTime(Integer secondsAfterStartTime) {
        this.secondsAfterStartTime = secondsAfterStartTime;
    }

    public Integer getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(Integer answerTime) {
        this.answerTime = answerTime;
    }

}
