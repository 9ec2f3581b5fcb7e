package com.brarinix.zoemob.api.visit;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Tag;
import com.brarinix.zoemob.api.db.TagDao;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores visit tasks as Tag rows; each call fetches a DAO from DaoFactory, and if none is
 * available the call returns -1, null or does nothing.
 */
public final class DbVisitStore implements VisitStore {
    private Context context;
    
    public DbVisitStore(Context context) {
        this.context = context;
    }
    
    @Override
    public long insertVisitTask(Tag task) {
        TagDao tagDao = openVisitDao();
        if(tagDao == null)
            return (long)-1;
        tagDao.open();
        return tagDao.insertTag(task);
    }
    
    @Override
    public List<Tag> getVisitTasks(long companyId) {
        TagDao tagDao = openVisitDao();
        if(tagDao == null)
            return null;
        tagDao.open();
        List<Tag> visitTags = tagDao.findByCompanyId(companyId);
        // An empty result is returned as null, so callers must handle null both for no DAO and for
        // no rows.
        if (visitTags.size() == 0) {
            return null;
        }
        
        return visitTags;
    }
    
    @Override
    public List<Tag> getPlannedVisitTasks(long visitId) {
        TagDao tagDao = openVisitDao();
        if(tagDao == null)
            return null;
        tagDao.open();
        List<Tag> visitTags = tagDao.findByVisitId(visitId);
        if (visitTags.size() == 0) {
            return null;
        }
        
        return visitTags;
    }
    
    /**
     * Replaces the tasks of the given visit with tasks of the given types.
     *
     * @param visitId   ID of the visit whose tasks are replaced.
     * @param companyId ID of the company that is being visited.
     * @param tasks     List of tasks types that should be visited for given company.
     */
    @Override
    public void saveVisitTasks(long visitId, long companyId, List<String> tasks) {
        // Negative IDs are rejected before anything is deleted, so an invalid call never wipes
        // existing tasks.
        if (visitId <= -1) {
            return;
        }
        
        if (companyId <= -1) {
            return;
        }
        
        TagDao tagDao = openVisitDao();
        if(tagDao == null)
            return;

        tagDao.open();
        // Existing tasks of the visit are removed first; a null or empty list therefore leaves the
        // visit with no tasks.
        tagDao.deleteWhere("_visitId = " + visitId, null);
        
        if (tasks != null && tasks.size() > 0) {
            for (String t : tasks) {
                Tag task = new Tag();
                task.setCompanyId(companyId);
                task.setVisitId(visitId);
                task.setTag(t);
                tagDao.insertTag(task);
            }
        }
    }
    
    /**
     * Replaces the tasks of the given visit with tasks of the given types.
     *
     * @param visitId   ID of the visit whose tasks are replaced.
     * @param companyId ID of the company that is being visited.
     * @param tasks     List of tasks types that should be visited for given company.
     */
    @Override
    public void saveVisitTasks(long visitId, long companyId, Collection<String> tasks) {
        // Null becomes an empty list, which still clears the visit's tasks.
        List<String> list = new ArrayList<String>();
        if (tasks != null) {
            list = new ArrayList<String>(tasks);
        }
        
        saveVisitTasks(visitId, companyId, list);
    }
    
    private TagDao openVisitDao()
    {
        try
        {
            return DaoFactory.getTagDao(this.context);
        }
        catch(Exception ex)
        {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
        }
        return null;
    }
}
