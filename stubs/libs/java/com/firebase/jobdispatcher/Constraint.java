/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

/** Conditions a job waits for. */
public final class Constraint {
    /** A network that is not metered. */
    public static final int ON_UNMETERED_NETWORK = 1;
    /** Any connected network. */
    public static final int ON_ANY_NETWORK = 2;
    /** The device is charging. */
    public static final int DEVICE_CHARGING = 4;
    /** The device is idle (screen off or in doze). */
    public static final int DEVICE_IDLE = 8;

    private Constraint() {
    }
}
