package com.brarinix.zoemob.api.task;

import com.brarinix.zoemob.api.db.Task2;

import java.util.List;

public interface TaskStore {
    
    Task2 getTask(long taskId);
    
    /**
     * Counts tasks whose planned visit is visitId; negative IDs give 0.
     */
    int countPlannedTasks(long visitId);

    List<Task2> getTasksByStatus(String status);

    List<Task2> getTasksForVisit(long visitId);
    
    void saveTasks(List<Task2> task);
    
    long insertTask(Task2 task);

    long insertTask(Task2 task, boolean updateIfExists);
    
    void updateSyncStatus(String currStatus, String newStatus);
    
    void syncCompanies();
}
