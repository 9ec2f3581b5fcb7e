/*
 * Runs background upload work when the job dispatcher starts this job: on a new thread it sends
 * pending check-ins and check-outs, uploads pending attachments, flushes the transfer queue, then
 * syncs companies. The job is reported finished with no reschedule requested once that work ends.
 */
package com.renriro.sync;

import com.renriro.general.ZmApplication;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync2.PlannedVisitSync;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.transfer.TransferManager;
import com.brarinix.zoemob.api.util.Logger;

public class SyncJobService extends JobService {

    /**
     * Sync work runs on a new thread so this method returns at once. It returns true, and the
     * thread calls jobFinished when the work ends.
     */
    @Override
    public final boolean onStartJob(final JobParameters job) {
        Logger.log("RobertaS3", "onStartJob()");

        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    PlannedVisitSync plannedVisitSync = com.brarinix.zoemob.api.sync2.SyncFactory.getSettingsSync(getApplicationContext());
                    TransferManager manager = com.brarinix.zoemob.api.transfer.TransferManagerFactory.getTransferManager(getApplicationContext());
                    plannedVisitSync.sendCheckInOut();
                    plannedVisitSync.uploadPendingAttachment();
                    manager.syncPending();
                } catch (ZmFactoryAccessDeniedException ex) {
                    Logger.log(getClass().getName(), "Error to load syncObjects()");
                }

                // Runs even when the factories deny access, since it sits outside the try block.
                TaskStoreFactory.create(getApplicationContext()).syncCompanies();
                // Passing false asks the dispatcher not to reschedule this job.
                jobFinished(job, false);
            }
        }).start();

        getApplicationContext();
        // Runs on the calling thread right after the worker starts, so it may run before the
        // upload work or alongside it.
        ZmApplication.onSyncJobStarted();
        return true;
    }

}
