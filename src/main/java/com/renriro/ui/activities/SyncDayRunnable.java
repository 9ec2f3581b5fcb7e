/*
 * Runs two syncs one after the other on the thread that executes it: first the company store, then
 * the planned visits for the given day. The two stores and the Calendar are fixed when the
 * runnable is created, and any exception from the first sync skips the second.
 */
package com.renriro.ui.activities;

import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;

import java.util.Calendar;

final class SyncDayRunnable implements Runnable {

    final CompanyStore companyStore;
    final PlannedVisitStore plannedVisitStore;
    final Calendar day;
    final MainActivity activity;

    SyncDayRunnable(MainActivity activity, CompanyStore companyStore, PlannedVisitStore plannedVisitStore, Calendar day) {
        this.activity = activity;
        this.companyStore = companyStore;
        this.plannedVisitStore = plannedVisitStore;
        this.day = day;
    }

    public void run() {

        this.companyStore.sync();

        // Runs only after sync has returned.
        this.plannedVisitStore.syncDayFromServer(this.day);
    }
}
