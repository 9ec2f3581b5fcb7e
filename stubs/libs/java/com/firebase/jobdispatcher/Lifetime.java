/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

/** How long a scheduled job is kept. */
public final class Lifetime {
    /** Kept until the device restarts. */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Kept across restarts (this stand-in keeps it only while the process lives). */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
