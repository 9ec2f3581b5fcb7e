package com.brarinix.zoemob.api.visit;

import com.brarinix.zoemob.api.db.Tag;

import java.util.Collection;
import java.util.List;

public interface VisitStore {
    
    List<Tag> getPlannedVisitTasks(long visitId);
    
    /**
     * Both overloads replace all tasks of the visit; a null collection just clears them.
     */
    void saveVisitTasks(long visitId, long companyId, Collection<String> tasks);
    
    void saveVisitTasks(long visitId, long companyId, List<String> tasks);
    
    long insertVisitTask(Tag task);

    List<Tag> getVisitTasks(long companyId);
}
