package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs CRUD operations on the local tasks table.
 */
public final class TaskDao extends BaseDao {

    public TaskDao(final Context context) {
        super(context);
        tableName = "tasks";
    }

    /**
     * Inserts the task as a new row.
     */
    public final long insertTask(final Task2 task) {
        return insertTask(task, false);
    }

    /**
     * Inserts the task, or with updateIfExists updates the row it was read from.
     */
    public final long insertTask(final Task2 task, final boolean updateIfExists) {
        final ContentValues cv = new ContentValues();
        cv.put("_plannedVisitId", task.getVisitId());
        cv.put("_task", task.getTask());
        cv.put("_taskTime", task.getTaskTime());
        cv.put("_status", task.getStatus());
        cv.put("_syncStatus", task.getSyncStatus());
        cv.put("_answerType", task.getAnswerType());
        cv.put("_answer", task.getAnswer());
        cv.put("_answerTime", task.getAnswerTime());
        cv.put("_filePath", task.getFilePath());
        cv.put("_notifyTime", task.getNotifyTime());
        cv.put("_toleranceTime", task.getToleranceTime());
        cv.put("_secondsAfterStartTime", task.getSecondsAfterStartTime());
        if (updateIfExists && task.getRowId() > 0) {
            return saveRecord(cv, task.getRowId());
        }
        return insert(cv);
    }

    public final Task2 findById(final long id) {
        final List<Task2> tasks = readTasks(queryById(id));
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public final List<Task2> findByVisitId(final long visitId) {
        return readTasks(queryOrdered("_plannedVisitId = " + visitId, "_taskTime asc"));
    }

    public final List<Task2> findBySyncStatus(final String syncStatus) {
        return readTasks(getHelper().getWritableDatabase().query(tableName, null, "_syncStatus = ?",
                new String[]{syncStatus}, null, null, "_taskTime asc"));
    }

    /**
     * Reads every row of the cursor and closes it. The list is empty, never null.
     */
    private List<Task2> readTasks(final Cursor cursor) {
        final List<Task2> tasks = new ArrayList<Task2>();
        if (cursor == null) {
            return tasks;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Task2 task = new Task2();
            task.setRowId(cursor.getLong(cursor.getColumnIndex(getHelper().KEY_ROWID)));
            task.setVisitId(cursor.getLong(cursor.getColumnIndex("_plannedVisitId")));
            task.setTask(cursor.getString(cursor.getColumnIndex("_task")));
            task.setTaskTime(cursor.getInt(cursor.getColumnIndex("_taskTime")));
            task.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
            task.setSyncStatus(cursor.getString(cursor.getColumnIndex("_syncStatus")));
            task.setAnswerType(cursor.getString(cursor.getColumnIndex("_answerType")));
            task.setAnswer(cursor.getString(cursor.getColumnIndex("_answer")));
            task.setAnswerTime(cursor.getInt(cursor.getColumnIndex("_answerTime")));
            task.setFilePath(cursor.getString(cursor.getColumnIndex("_filePath")));
            task.setNotifyTime(cursor.getInt(cursor.getColumnIndex("_notifyTime")));
            task.setToleranceTime(cursor.getInt(cursor.getColumnIndex("_toleranceTime")));
            task.setSecondsAfterStartTime(cursor.getInt(cursor.getColumnIndex("_secondsAfterStartTime")));
            tasks.add(task);
            cursor.moveToNext();
        }
        cursor.close();
        return tasks;
    }
}
