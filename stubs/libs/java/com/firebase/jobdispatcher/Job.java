/*
 * Small working replacement of the firebase-jobdispatcher library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. Jobs run in
 * this process: the schedule lives in memory, so a job does not outlive the process.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** A job to schedule: which JobService runs it, when, and under which conditions. */
public final class Job implements JobParameters {
    private final String service;
    private final String tag;
    private final JobTrigger trigger;
    private final int lifetime;
    private final boolean recurring;
    private final int[] constraints;
    private final RetryStrategy retryStrategy;
    private final boolean replaceCurrent;
    private final Bundle extras;

    private Job(Builder b) {
        service = b.service.getName();
        tag = b.tag;
        trigger = b.trigger;
        lifetime = b.lifetime;
        recurring = b.recurring;
        constraints = b.constraints.clone();
        retryStrategy = b.retryStrategy;
        replaceCurrent = b.replaceCurrent;
        extras = b.extras != null ? new Bundle(b.extras) : new Bundle();
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public JobTrigger getTrigger() {
        return trigger;
    }

    @Override
    public int getLifetime() {
        return lifetime;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    @Override
    public int[] getConstraints() {
        return constraints.clone();
    }

    @Override
    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    @Override
    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    /** Builds a {@link Job}; the service and the tag are required. */
    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private JobTrigger trigger = Trigger.NOW;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean recurring = false;
        private int[] constraints = new int[0];
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private boolean replaceCurrent = false;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger != null ? trigger : Trigger.NOW;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** A recurring job is due again, by its trigger, each time it finishes. */
        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints != null ? constraints.clone() : new int[0];
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy != null ? retryStrategy : RetryStrategy.DEFAULT_EXPONENTIAL;
            return this;
        }

        /** When true, scheduling replaces a pending job with the same tag; otherwise that job stays. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            if (service == null) {
                throw new IllegalStateException("A job needs a service");
            }
            if (tag == null || tag.isEmpty()) {
                throw new IllegalStateException("A job needs a tag");
            }
            if (recurring && trigger instanceof JobTrigger.ImmediateTrigger) {
                throw new IllegalStateException("A recurring job needs an execution window");
            }
            return new Job(this);
        }
    }
}
