package com.brarinix.zoemob.api.db;

/**
 * A task to do during a planned visit, and the answer given to it (a tasks row). Times are in
 * seconds; the row id reads -1 until the task is stored.
 */
public final class Task2 extends EntityBase {

    private long rowId = -1;

    private long visitId = -1;

    private String task = null;

    private int taskTime = 0;

    private String status = null;

    private String syncStatus = null;

    private String answerType = null;

    private String answer = null;

    private int answerTime = 0;

    private String filePath = null;

    private int notifyTime = 0;

    private int toleranceTime = 0;

    private int secondsAfterStartTime = 0;

    public final long getRowId() {
        return rowId;
    }

    public final void setRowId(final long rowId) {
        this.rowId = rowId;
    }

    public final long getVisitId() {
        return visitId;
    }

    public final void setVisitId(final long visitId) {
        this.visitId = visitId;
    }

    public final String getTask() {
        return task;
    }

    public final void setTask(final String task) {
        this.task = task;
    }

    public final int getTaskTime() {
        return taskTime;
    }

    public final void setTaskTime(final int taskTime) {
        this.taskTime = taskTime;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(final String status) {
        this.status = status;
    }

    public final String getSyncStatus() {
        return syncStatus;
    }

    public final void setSyncStatus(final String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public final String getAnswerType() {
        return answerType;
    }

    public final void setAnswerType(final String answerType) {
        this.answerType = answerType;
    }

    public final String getAnswer() {
        return answer;
    }

    public final void setAnswer(final String answer) {
        this.answer = answer;
    }

    public final int getAnswerTime() {
        return answerTime;
    }

    public final void setAnswerTime(final int answerTime) {
        this.answerTime = answerTime;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public final int getNotifyTime() {
        return notifyTime;
    }

    public final void setNotifyTime(final int notifyTime) {
        this.notifyTime = notifyTime;
    }

    public final int getToleranceTime() {
        return toleranceTime;
    }

    public final void setToleranceTime(final int toleranceTime) {
        this.toleranceTime = toleranceTime;
    }

    public final int getSecondsAfterStartTime() {
        return secondsAfterStartTime;
    }

    public final void setSecondsAfterStartTime(final int secondsAfterStartTime) {
        this.secondsAfterStartTime = secondsAfterStartTime;
    }
}
