/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

/** Something that can run scheduled jobs. */
public interface Driver {
    /** One of the FirebaseJobDispatcher.SCHEDULE_RESULT_ values. */
    int schedule(Job job);

    /** One of the FirebaseJobDispatcher.CANCEL_RESULT_ values. */
    int cancel(String tag);

    int cancelAll();

    boolean isAvailable();
}
