/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.components;

/** The legend: one coloured square and label per data set, drawn under the chart when enabled. */
public class Legend extends ComponentBase {
    public Legend() {
        setTextSize(11f);
    }
}
