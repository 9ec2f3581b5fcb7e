/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

/** How long to wait before running a job again that asked to be rescheduled. */
public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    /** 30 s, doubling on each retry, at most one hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    /** 30 s more on each retry, at most one hour. */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    private final int policy;
    private final int initialBackoffSeconds;
    private final int maximumBackoffSeconds;

    public RetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }

    public int getPolicy() {
        return policy;
    }

    public int getInitialBackoff() {
        return initialBackoffSeconds;
    }

    public int getMaximumBackoff() {
        return maximumBackoffSeconds;
    }

    /** The wait in seconds before retry number attempt (1 for the first retry). */
    long backoffSeconds(int attempt) {
        int n = Math.max(1, attempt);
        long wait;
        if (policy == RETRY_POLICY_LINEAR) {
            wait = (long) initialBackoffSeconds * n;
        } else {
            wait = (long) initialBackoffSeconds << Math.min(30, n - 1);
        }
        return Math.min(wait, maximumBackoffSeconds);
    }
}
