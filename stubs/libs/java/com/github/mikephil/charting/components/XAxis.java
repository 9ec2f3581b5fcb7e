/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels sit at the x positions of the entries. */
public class XAxis extends AxisBase {
    /** Where the x labels are drawn. */
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position != null ? position : XAxisPosition.TOP;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
