/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** Something the chart draws over a highlighted value. */
public interface IMarker {
    /** Where the marker is drawn relative to the highlighted point. */
    MPPointF getOffset();

    /** Called before each draw with the highlighted entry. */
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the highlighted point at (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
