/*
 * Job service whose jobs do no work: onStartJob reports nothing still running and onStopJob asks
 * for no reschedule.
 */
package com.renriro.general;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class ZmLocationJobDispatcher extends JobService {
    @Override
    public final boolean onStartJob(JobParameters job) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
