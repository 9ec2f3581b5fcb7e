package com.brarinix.zoemob.api.task;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.TaskDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

/**
 * Each call fetches a TaskDao from DaoFactory; if none is available, reads return null, inserts
 * -1, counts 0 and saves do nothing.
 */
public final class DbTaskStore implements TaskStore {
    private Context context;
    
    public DbTaskStore(Context context) {
        this.context = context;
    }
    
    @Override
    public Task2 getTask(long taskId)
    {
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return null;
        taskDao.open();
        return taskDao.findById(taskId);
    }
    
    @Override
    public long insertTask(Task2 task){
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return (long)-1;
        taskDao.open();
        return taskDao.insertTask(task);
    }

    @Override
    public long insertTask(Task2 task, boolean updateIfExists){
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return (long)-1;
        taskDao.open();
        return taskDao.insertTask(task, updateIfExists);
    }
    
    @Override
    public List<Task2> getTasksForVisit(long visitId) {
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return null;
        taskDao.open();
        List<Task2> visitTags = taskDao.findByVisitId(visitId);
        // Empty results come back as null, the same as when no DAO is available.
        if (visitTags.size() == 0) {
            return null;
        }
        
        return visitTags;
    }
    
    @Override
    public List<Task2> getTasksByStatus(String status) {
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return null;

        taskDao.open();
        List<Task2> visitTasks = taskDao.findBySyncStatus(status);
        if (visitTasks.size() == 0) {
            return null;
        }
        
        return visitTasks;
    }
    
    @Override
    public void saveTasks(List<Task2> tasks)
    {
        // An empty list returns before any DAO is fetched; the list must not be null.
        if (tasks.size() <= 0) {
            return;
        }

        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return;

        taskDao.open();

        // Each insert is tried on its own, so one failing task is logged and the rest are still
        // saved.
        for (Task2 task : tasks) {
            try {
                taskDao.insertTask(task);
            } catch (Exception ex) {
                Logger.error(getClass().getSimpleName(), "Error to save task!");
            }
        }
    }
    
    @Override
    public int countPlannedTasks(long visitId)
    {
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return 0;

        taskDao.open();
        int count = 0;
        // Negative visit IDs skip the query and count as 0.
        if(visitId >= 0)
        {
            count = taskDao.countColumn("_id", "_plannedVisitId = " + visitId);
        }
        return count;
    }

    @Override
    public void updateSyncStatus(String currStatus, String newStatus){
        TaskDao taskDao = openTaskDao();
        if(taskDao == null)
            return;
        taskDao.open();
        // Rewrites every row with currStatus in one statement; rows with other statuses are
        // untouched.
        String str = "UPDATE tasks SET _syncStatus = '" + newStatus + "' WHERE _syncStatus = '" + currStatus + "'";
        taskDao.rawQuery(str, (String[]) null);
    }
    
    @Override
    public void syncCompanies()
    {
        // A denied factory access is logged and swallowed, so callers get no sign that the sync
        // did not start.
        try
        {
            SyncFactory.getWifiSync(context).sendCheckInOut();
        }
        catch(ZmFactoryAccessDeniedException ex)
        {
            Logger.error(getClass().getName(), "Error to load companies sync()");
        }
    }

    private TaskDao openTaskDao(){
        try
        {
            return DaoFactory.getTaskDao(this.context);
        }
        catch(Exception ex)
        {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
        }
        return null;
    }
}
