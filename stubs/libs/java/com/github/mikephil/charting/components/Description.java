/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description text. The app only switches it off; this stand-in carries no text, so
 * nothing is drawn for it either way.
 */
public class Description extends ComponentBase {
}
