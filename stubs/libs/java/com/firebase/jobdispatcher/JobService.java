/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the services that run scheduled jobs. The dispatcher binds to the service when a job is
 * due and calls {@link #onStartJob} on the main thread. Return false when the work is done, or
 * true when it goes on elsewhere and call {@link #jobFinished} when it ends. Declare the service
 * in the manifest (exported="false", action {@link #ACTION_EXECUTE}).
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    /** Told when a job run ends. */
    interface JobCallback {
        void jobFinished(JobParameters job, boolean needsReschedule);
    }

    private final Map<String, JobCallback> runningJobs = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    /** Binder handed to the dispatcher in this process. */
    final class LocalBinder extends Binder {
        JobService getService() {
            return JobService.this;
        }
    }

    /**
     * Starts the job's work. Returns true when work goes on after this returns (then call
     * {@link #jobFinished} when it ends), false when it is already done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /** The job was cancelled while running; return true to have it run again later. */
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    /** Ends a job that onStartJob left running; may be called from any thread. */
    public final void jobFinished(final JobParameters job, final boolean needsReschedule) {
        if (job == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JobCallback callback = runningJobs.remove(job.getTag());
                if (callback != null) {
                    callback.jobFinished(job, needsReschedule);
                }
            }
        });
    }

    /** Runs the job on the main thread; the callback is told when it ends. */
    void start(JobParameters job, JobCallback callback) {
        runningJobs.put(job.getTag(), callback);
        boolean moreWork;
        try {
            moreWork = onStartJob(job);
        } catch (RuntimeException e) {
            runningJobs.remove(job.getTag());
            callback.jobFinished(job, true);
            throw e;
        }
        if (!moreWork) {
            JobCallback done = runningJobs.remove(job.getTag());
            if (done != null) {
                done.jobFinished(job, false);
            }
        }
    }

    /** Stops a running job; returns whether the service asked for it to run again. */
    boolean stop(JobParameters job) {
        if (runningJobs.remove(job.getTag()) == null) {
            return false;
        }
        return onStopJob(job);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // jobs are delivered by binding; a plain start has nothing to run
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
