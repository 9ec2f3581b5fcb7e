/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The driver the app schedules with. This stand-in runs jobs inside the app's process: a main
 * thread Handler waits until the job is due, checks its constraints (waiting a minute and trying
 * again while one does not hold), binds to the job's service and starts the job there. A job that
 * asks to be rescheduled runs again after its retry back-off; a recurring job runs again after its
 * trigger's delay each time it finishes.
 */
public final class GooglePlayDriver implements Driver {
    private static final long CONSTRAINT_RECHECK_MILLIS = 60_000L;

    /** All scheduled jobs by tag; touched on the main thread only. */
    private static final Map<String, Scheduled> JOBS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int schedule(final Job job) {
        try {
            Class<?> serviceClass = Class.forName(job.getService(), false, context.getClassLoader());
            if (!JobService.class.isAssignableFrom(serviceClass)) {
                return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
            }
        } catch (ClassNotFoundException e) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                Scheduled current = JOBS.get(job.getTag());
                if (current != null) {
                    if (!job.shouldReplaceCurrent()) {
                        return;
                    }
                    current.cancel();
                }
                Scheduled scheduled = new Scheduled(job);
                JOBS.put(job.getTag(), scheduled);
                scheduled.postIn(job.getTrigger().delayMillis());
            }
        });
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public int cancel(final String tag) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Scheduled scheduled = JOBS.get(tag);
                if (scheduled != null) {
                    scheduled.cancel();
                }
            }
        });
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    @Override
    public int cancelAll() {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (Scheduled scheduled : new ArrayList<>(JOBS.values())) {
                    scheduled.cancel();
                }
            }
        });
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }

    /** Whether every constraint of the job holds now. */
    private boolean constraintsMet(Job job) {
        for (int constraint : job.getConstraints()) {
            try {
                switch (constraint) {
                    case Constraint.ON_ANY_NETWORK:
                    case Constraint.ON_UNMETERED_NETWORK: {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm == null) {
                            break;
                        }
                        @SuppressWarnings("deprecation")
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        @SuppressWarnings("deprecation")
                        boolean connected = info != null && info.isConnected();
                        if (!connected) {
                            return false;
                        }
                        if (constraint == Constraint.ON_UNMETERED_NETWORK && cm.isActiveNetworkMetered()) {
                            return false;
                        }
                        break;
                    }
                    case Constraint.DEVICE_CHARGING: {
                        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        if (battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
                            return false;
                        }
                        break;
                    }
                    case Constraint.DEVICE_IDLE: {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (pm != null && pm.isInteractive() && !pm.isDeviceIdleMode()) {
                            return false;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (SecurityException e) {
                // without the permission to check, the constraint is taken as met
            }
        }
        return true;
    }

    /** One scheduled job and, while it runs, the binding to its service. */
    private final class Scheduled implements Runnable, ServiceConnection, JobService.JobCallback {
        private final Job job;
        private int retries;
        private boolean bound;
        private JobService service;

        Scheduled(Job job) {
            this.job = job;
        }

        void postIn(long delayMillis) {
            MAIN.removeCallbacks(this);
            MAIN.postDelayed(this, Math.max(0L, delayMillis));
        }

        /** Due: check the constraints and bind to the service. */
        @Override
        public void run() {
            if (JOBS.get(job.getTag()) != this || bound) {
                return;
            }
            if (!constraintsMet(job)) {
                postIn(CONSTRAINT_RECHECK_MILLIS);
                return;
            }
            Intent intent = new Intent(JobService.ACTION_EXECUTE).setClassName(context, job.getService());
            try {
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                bound = false;
            }
            if (!bound) {
                // the service is not declared or cannot be reached: the job is dropped
                JOBS.remove(job.getTag());
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!bound) {
                return;
            }
            if (!(binder instanceof JobService.LocalBinder)) {
                jobFinished(job, true);
                return;
            }
            service = ((JobService.LocalBinder) binder).getService();
            service.start(job, this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        /** The run ended: release the service, then retry, repeat or forget the job. */
        @Override
        public void jobFinished(JobParameters finished, boolean needsReschedule) {
            unbind();
            if (JOBS.get(job.getTag()) != this) {
                return;
            }
            if (needsReschedule) {
                retries++;
                postIn(job.getRetryStrategy().backoffSeconds(retries) * 1000L);
            } else if (job.isRecurring()) {
                retries = 0;
                postIn(job.getTrigger().delayMillis());
            } else {
                JOBS.remove(job.getTag());
            }
        }

        void cancel() {
            MAIN.removeCallbacks(this);
            JOBS.remove(job.getTag());
            if (service != null) {
                service.stop(job);
            }
            unbind();
        }

        private void unbind() {
            if (bound) {
                bound = false;
                try {
                    context.unbindService(this);
                } catch (IllegalArgumentException ignored) {
                    // already unbound
                }
            }
            service = null;
        }
    }
}
