/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What every part of a chart has: whether it is shown, and its text size (dp) and colour. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Text size in dp; kept between 6 and 24. */
    public void setTextSize(float size) {
        textSize = Math.max(6f, Math.min(24f, size));
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
