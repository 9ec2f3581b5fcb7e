/*
 * Runs repeated background sync on a dedicated looper thread, where each SyncTask performs one
 * fixed sequence of remote sync calls and then posts a fresh task after a delay. The delay comes
 * from a static state machine (syncState, intervalIndex, currentIntervals) that onEvent codes and
 * stop() switch between interval tables. nextIntervalMillis steps through the active table and,
 * once it is exhausted, either repeats its last entry or moves to another table. enterNormalState
 * and updateSyncState rebuild the looper through resetMessageQueue, which posts a task that syncs
 * at once. State is static and guarded by the SyncEngine.class lock, while the looper and task
 * belong to the single instance from getInstance.
 */
package com.renriro.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.fence.FenceStoreFactory;
import com.brarinix.zoemob.api.sync.AppUsersSync;
import com.brarinix.zoemob.api.sync.AppVersionSync;
import com.brarinix.zoemob.api.sync.CompanySyncManager;
import com.brarinix.zoemob.api.sync2.DeviceCommSync;
import com.brarinix.zoemob.api.sync2.DeviceInfoSync;
import com.brarinix.zoemob.api.sync2.DeviceSync;
import com.brarinix.zoemob.api.sync2.PlannedVisitSync;
import com.brarinix.zoemob.api.sync2.ReadingSync;
import com.brarinix.zoemob.api.sync2.StatisticSync;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.Logger;

public final class SyncEngine {

    /**
     * Delays in seconds: 18 one-minute gaps, then 4 four-minute gaps; past the end,
     * nextIntervalMillis repeats the last entry while normal sync stays enabled, so the schedule
     * settles at 240 s.
     */
    private static Integer[] normalIntervals = {
            60, 60, 60, 60, 60, 60, 60, 60, 60, 60,
            60, 60, 60, 60, 60, 60, 60, 60, 240, 240, 240, 240
    };
    /**
     * Two 120 s delays, installed by onEvent(6) in the normal state; when they run out
     * nextIntervalMillis switches to idleIntervals.
     */
    private static Integer[] backoffIntervals = {
            120, 120
    };
    /**
     * Stepped through as 60, 60, 120, 120, 240, 240, 480 s; once exhausted in STATE_BACKOFF the
     * last entry repeats, so the gap tops out at 480 s.
     */
    private static Integer[] retryIntervals = {
            60, 60, 120, 120, 240, 240, 480
    };
    /**
     * Three 240 s delays, used between the backoff table and the retry table.
     */
    private static Integer[] idleIntervals = {
            240, 240, 240
    };
    /**
     * The single -1 becomes a -1000 ms delay, which makes SyncTask return before syncing and
     * without posting another task, so the cycle halts until an event restarts it.
     */
    private static Integer[] stopIntervals = {
            -1
    };
    /**
     * Table nextIntervalMillis reads from; it is null only until the first engine is constructed.
     */
    private static Integer[] currentIntervals = null;

    private static final int STATE_NORMAL = 1;
    private static final int STATE_RETRY = 2;
    private static final int STATE_BACKOFF = 3;
    private static final int STATE_UNKNOWN = 4;
    private static final int STATE_STOP = 6;

    /**
     * syncState, intervalIndex and currentIntervals change together under the SyncEngine.class
     * lock, so a task drawing a delay sees a matching table and index.
     */
    private static int syncState = SyncEngine.STATE_NORMAL;
    private static int intervalIndex = 0;

    private Context context;
    private SettingsStore deviceStore;
    private SyncLooper syncLooper;
    private SyncTask syncTask;

    private static SyncEngine instance;


    /**
     * Returns the single engine, creating it from the application context on the first call.
     */
    public static SyncEngine getInstance(ZmApplication application) {
        if (instance == null) {
            instance = new SyncEngine(application);
        }

        return instance;
    }

    /**
     * Starts on the normal table but starts no looper; syncing begins only when an event or stop()
     * leads to resetMessageQueue.
     */
    private SyncEngine(ZmApplication application) {
        context = application.getApplicationContext();
        deviceStore = SettingsFactory.create(context);
        currentIntervals = normalIntervals;
    }

    /**
     * Removes the pending task, then idles when there is no network, otherwise calls
     * updateSyncState, which builds a fresh looper and posts a task that syncs at once.
     */
    public final void stop() {
        if (!(
                syncLooper == null ||
                        syncLooper.handler == null ||
                        syncTask == null
        )) {
            Logger.log("RobertaDeviceCommunicationSyncEngine", "stopSyncEngine()");
            syncLooper.handler.removeCallbacks(syncTask);
        }

        if (!GeneralHelper.isNetworkAvailable(context)) {
            enterIdleState();
        } else {
            updateSyncState();
        }
    }

    /**
     * Tears down the current looper thread, discarding every queued message, and starts a new
     * thread with a task posted to run immediately. Nulling both fields in the first block makes
     * the second block run whenever a looper existed.
     */
    private void resetMessageQueue() {
        Logger.log("RobertaDeviceCommunicationSyncEngine", "cleanMessageQueue()");

        if (!(
                syncLooper == null ||
                        syncLooper.handler == null)) {
            Logger.log("RobertaDeviceCommunicationSyncEngine", "cleanMessageQueue(1)");

            syncLooper.handler.removeCallbacksAndMessages(null);

            // quitSafely exists from API 18; on older versions quit is the only option.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                syncLooper.handler.getLooper().quitSafely();
            } else {
                syncLooper.handler.getLooper().quit();
            }

            syncLooper = null;
            syncTask = null;
        }

        if (
                syncLooper == null ||
                        syncTask == null
        ) {
            Logger.log("RobertaDeviceCommunicationSyncEngine", "cleanMessageQueue(2)");

            syncLooper = new SyncLooper();
            syncTask = new SyncTask();

            if (!syncLooper.isAlive()) {
                syncLooper.start();
            }

            // busy-wait until the looper thread has created its handler
            while (syncLooper.handler == null) {
                Logger.log(getClass().getName(), "Waiting sync (NORMAL) start!");
            }

            // Posted with no delay, so the first sync runs as soon as the looper is up; later
            // delays come from nextIntervalMillis.
            syncLooper.handler.post(syncTask);
        }
    }

    /**
     * Code 1 returns any state to normal; code 4 idles every state except idle itself; code 6 acts
     * only in the normal state and code 5 only in idle; every other code is ignored.
     */
    public final void onEvent(int code) {
        switch (syncState) {
            case SyncEngine.STATE_NORMAL: {
                if (code == 1) {
                    enterNormalState();
                    break;
                }

                if (code == 6) {
                    // Only the table changes, not the looper, so the task already queued fires on
                    // its old delay and draws 120 s from backoffIntervals afterwards.
                    synchronized (SyncEngine.class) {
                        syncState = STATE_STOP;
                        intervalIndex = 0;
                        currentIntervals = backoffIntervals;
                    }
                    break;
                }

                if (code == 4) {
                    // Idling only swaps in stopIntervals; the queued task still fires, draws -1000
                    // ms and returns without syncing.
                    enterIdleState();
                    break;
                }
                break;
            }
            case SyncEngine.STATE_RETRY: {
                if (code == 1) {
                    enterNormalState();
                    break;
                }

                if (code == 4) {
                    enterIdleState();
                    break;
                }
                break;
            }
            case SyncEngine.STATE_BACKOFF: {
                if (code == 1) {
                    enterNormalState();
                    break;
                }

                if (code == 4) {
                    enterIdleState();
                    break;
                }
                break;
            }
            case STATE_UNKNOWN: {
                if (code == 1) {
                    enterNormalState();
                    break;
                }

                if (code == 5) {
                    // Leaves idle through updateSyncState, which restarts the looper in either
                    // branch.
                    updateSyncState();
                    break;
                }
                break;
            }
            case STATE_STOP: {
                if (code == 1) {
                    enterNormalState();
                    break;
                }

                if (code == 4) {
                    enterIdleState();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sets STATE_BACKOFF, not STATE_RETRY, with the retry table from index 0; STATE_RETRY is
     * entered only inside nextIntervalMillis. Calls from nextIntervalMillis re-enter the same
     * class lock.
     */
    private static synchronized void enterRetryState() {
        syncState = SyncEngine.STATE_BACKOFF;
        intervalIndex = 0;
        currentIntervals = retryIntervals;
    }

    /**
     * The state switch happens under the lock; the looper rebuild runs outside it because it waits
     * on another thread.
     */
    private void enterNormalState() {
        synchronized (SyncEngine.class) {
            syncState = SyncEngine.STATE_NORMAL;
            intervalIndex = 0;
            currentIntervals = normalIntervals;
        }
        resetMessageQueue();
    }

    private static synchronized void enterIdleState() {
        syncState = STATE_UNKNOWN;
        intervalIndex = 0;
        currentIntervals = stopIntervals;
    }

    /**
     * When normal sync is disabled, the rebuilt looper still syncs once immediately, then waits
     * 60, 60, 120 s and so on from the retry table.
     */
    private void updateSyncState() {
        if (ZmApplication.isNormalSyncEnabled()) {
            enterNormalState();
        } else {
            enterRetryState();
            resetMessageQueue();
        }
    }

    // Returns the delay before the next sync and advances through the current interval table,
    // switching tables once the current one is exhausted.
    private static synchronized long nextIntervalMillis(SyncEngine engine) {
        // Returns 180 as is, without the seconds-to-milliseconds scaling below.
        if (currentIntervals == null) {
            return (60 * 3);
        }

        // The checks are sequential ifs, so a state set by one branch can trigger a later one.
        // Example: normal table exhausted with normal sync disabled, so enterRetryState sets
        // BACKOFF and the BACKOFF branch then moves the index to 6, returning 480 s rather than 60
        // s.
        if (intervalIndex >= currentIntervals.length) {
            if (syncState == STATE_NORMAL) {
                if (ZmApplication.isNormalSyncEnabled()) {
                    intervalIndex = currentIntervals.length - 1;
                } else {
                    enterRetryState();
                }
            }

            // Repeating the last retry entry makes every later call return 480 000.
            if (syncState == STATE_BACKOFF) {
                intervalIndex = currentIntervals.length - 1;
            }

            if (syncState == STATE_RETRY) {
                enterRetryState();
            }

            // The RETRY check has already passed, so this call returns 240 s from idleIntervals;
            // when that table runs out, the RETRY branch calls enterRetryState and returns 60 s.
            if (syncState == STATE_STOP) {
                syncState = STATE_RETRY;
                intervalIndex = 0;
                currentIntervals = idleIntervals;
            }

            // The BACKOFF check lies above, so idle exhaustion lands on retry index 0 and returns
            // 60 s.
            if (syncState == STATE_UNKNOWN) {
                enterRetryState();
            }
        }

        // Example: index 3 of the normal table yields 60, returned as 60 000 ms, and the index
        // moves to 4.
        int secs = currentIntervals[intervalIndex];
        intervalIndex++;
        return (secs * 1000);
    }

    /**
     * One run performs at most one sync pass; continuing the cycle means posting a new SyncTask.
     */
    final class SyncTask implements Runnable {
        @Override
        public final void run() {
            SyncTask task = this;
            for (; ; ) {
                String deviceId = getOuter().deviceStore.getValue("deviceId");
                String deviceKey = getOuter().deviceStore.getValue("deviceKey");

                // Without a stored device id and key nothing syncs and nothing is rescheduled;
                // syncing resumes only when resetMessageQueue posts a task again.
                if (TextUtils.isEmpty(deviceId)) {
                    return;
                }

                if (TextUtils.isEmpty(deviceKey)) {
                    return;
                }

                // The delay is drawn before syncing, so a zero or negative value skips the sync
                // itself as well as the reschedule.
                long waitTime = SyncEngine.nextIntervalMillis(getOuter());

                if (waitTime <= 0) {
                    return;
                }

                task.doSync();

                // These fields lack a ready handler only before the first reset or while
                // resetMessageQueue is replacing the looper.
                if (getOuter().syncLooper == null || getOuter().syncLooper.handler == null) {
                    // no handler to schedule on: sync again right away with the engine's current task
                    task = getOuter().syncTask;
                    if (task == null) {
                        return;
                    }
                    continue;
                }

                SyncEngine engine = getOuter();
                SyncLooper looper = engine.syncLooper;
                // Only a task running on the engine's current looper thread reschedules itself.
                if (looper != Thread.currentThread() || looper.handler == null) {
                    return;
                }
                // Posts a new task object on the engine's current looper; threads replaced by a
                // reset fail the check above and stop rescheduling.
                looper.handler.postDelayed(getOuter().new SyncTask(), waitTime);
                return;
            }
        }

        /**
         * The lock is the task instance, so only calls on the same task object serialize. The
         * steps run in a fixed order, with the app version check first and the fence sync last.
         */
        private synchronized void doSync() {
            long threadId = Thread.currentThread().getId();
            Logger.log("RobertaDeviceCommunicationSyncEngine", "doSync(" + threadId + ") ====================================");

            try {
                CompanySyncManager companyStatusSync = SyncFactory.getStatusSync(context);
                DeviceSync deviceSync = SyncFactory.getDataSync(context);
                StatisticSync statisticSync = SyncFactory.getStatisticSync(context);
                ReadingSync readingSync = SyncFactory.getReadingSync(context);
                DeviceCommSync deviceCommSync = SyncFactory.getConfigSync(context);
                DeviceInfoSync deviceInfoSync = SyncFactory.getCacheSync(context);
                PlannedVisitSync plannedVisitSync = SyncFactory.getSettingsSync(context);
                AppVersionSync appVersionSync = SyncFactory.getEventSync(context);
                AppUsersSync appUsersSync = SyncFactory.getBatterySync(context);

                Logger.log("RobertaDeviceCommunicationSyncEngine", "appVersionSync(" + threadId + ")");
                appVersionSync.checkAppVersion();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "companiesSync(" + threadId + ")");
                companyStatusSync.sync(false);

                Logger.log("RobertaDeviceCommunicationSyncEngine", "devicesSync(" + threadId + ")");
                deviceSync.sync();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "appUsers(" + threadId + ")");
                appUsersSync.syncAllAppUsers();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "readingsSync(" + threadId + ")");
                readingSync.sync();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "plannedVisitsSync.syncCheckins(" + threadId + ")");
                plannedVisitSync.sendCheckInOut();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "statisticsSync(" + threadId + ")");
                statisticSync.sync();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "devCommSync(" + threadId + ")");
                deviceCommSync.sync();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "deviceInfoUpdateSync(" + threadId + ")");
                deviceInfoSync.sync();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "plannedVisitsSync.sync(" + threadId + ")");
                plannedVisitSync.sync();

                Logger.log("RobertaDeviceCommunicationSyncEngine", "alertsSync(" + threadId + ")");
                FenceStoreFactory.create(context).sync();

            } catch (ZmFactoryAccessDeniedException ex) {
                Logger.log(getClass().getName(), "Error to load syncObjects()");
            }
        }

        private SyncEngine getOuter() {
            return SyncEngine.this;
        }
    }

    /**
     * The handler is created inside run() after Looper.prepare, so it binds to this thread's
     * queue; resetMessageQueue spins until the field is set, and Looper.loop blocks until the
     * looper is quit.
     */
    final class SyncLooper extends Thread {
        public Handler handler;

        @Override
        public final void run() {
            this.setName("DeviceCommSyncLooper");

            Looper.prepare();
            this.handler = new Handler();
            Looper.loop();
        }
    }
}
