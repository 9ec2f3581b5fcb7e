/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

/** When a job becomes due; made by {@link Trigger}. */
public abstract class JobTrigger {
    JobTrigger() {
    }

    /** Delay in milliseconds from scheduling until the job is due. */
    abstract long delayMillis();

    /** Due at once. */
    public static final class ImmediateTrigger extends JobTrigger {
        ImmediateTrigger() {
        }

        @Override
        long delayMillis() {
            return 0L;
        }
    }

    /** Due between windowStart and windowEnd seconds after scheduling; run at the start. */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }

        @Override
        long delayMillis() {
            return windowStart * 1000L;
        }
    }
}
