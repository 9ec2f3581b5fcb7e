/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** What a job service is told about the job it runs. */
public interface JobParameters {
    /** Class name of the JobService that runs the job. */
    String getService();

    /** The job's unique name. */
    String getTag();

    JobTrigger getTrigger();

    /** {@link Lifetime#UNTIL_NEXT_BOOT} or {@link Lifetime#FOREVER}. */
    int getLifetime();

    boolean isRecurring();

    /** {@link Constraint} values that must all hold before the job runs. */
    int[] getConstraints();

    RetryStrategy getRetryStrategy();

    boolean shouldReplaceCurrent();

    Bundle getExtras();
}
