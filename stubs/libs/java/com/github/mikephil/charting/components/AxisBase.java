/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/** Settings of an axis and the label positions the chart computed for it. */
public abstract class AxisBase extends ComponentBase {
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float granularity = 1f;
    private boolean granularityEnabled = false;
    private int labelCount = 6;
    private int gridColor = Color.rgb(200, 200, 200);
    private int axisLineColor = Color.GRAY;
    private IAxisValueFormatter valueFormatter;
    private IAxisValueFormatter defaultFormatter;

    /** Label positions, filled by {@link #computeEntries}. */
    private float[] entries = new float[0];
    private float interval = 1f;
    private float axisMinimum;
    private float axisMaximum;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** The smallest step between two labels, used when granularity is enabled. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    /** About how many labels to show; kept between 2 and 25. */
    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return labelCount;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter set by the caller, or one that prints as many decimals as the step needs. */
    public IAxisValueFormatter getValueFormatter() {
        if (valueFormatter != null) {
            return valueFormatter;
        }
        if (defaultFormatter == null) {
            defaultFormatter = new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int digits = axis.interval >= 1f ? 0 : (int) Math.ceil(-Math.log10(axis.interval));
                    StringBuilder pattern = new StringBuilder("###,###,###,##0");
                    if (digits > 0) {
                        pattern.append('.');
                        for (int i = 0; i < digits; i++) {
                            pattern.append('0');
                        }
                    }
                    return new DecimalFormat(pattern.toString()).format(value);
                }
            };
        }
        return defaultFormatter;
    }

    /** Text of the label at this position, through the formatter. */
    public String getFormattedLabel(float value) {
        String text = getValueFormatter().getFormattedValue(value, this);
        return text != null ? text : "";
    }

    /**
     * Computes the label positions for the range [min, max]. The step is the smallest of 1, 2 or 5
     * times a power of ten that gives at most labelCount + 1 labels, and is a multiple of the
     * granularity when granularity is enabled. With snapRange the range is widened to whole
     * steps, so the first and last labels sit on the range ends.
     */
    public void computeEntries(float min, float max, boolean snapRange) {
        if (max < min) {
            float t = min;
            min = max;
            max = t;
        }
        float range = max - min;
        double step = applyGranularity(niceFloor(range / labelCount));
        for (int guard = 0; guard < 64 && labelsFor(min, max, step, snapRange) > labelCount + 1; guard++) {
            step = applyGranularity(nextNice(step));
        }
        interval = (float) step;
        if (snapRange) {
            min = (float) (Math.floor(min / step + 1e-6) * step);
            max = (float) (Math.ceil(max / step - 1e-6) * step);
            if (max <= min) {
                max = (float) (min + step);
            }
        }
        axisMinimum = min;
        axisMaximum = max;

        double first = Math.ceil(min / step - 1e-6) * step;
        int count = (int) Math.max(0, Math.min(1000, labelsFor(min, max, step, false)));
        entries = new float[count];
        for (int i = 0; i < count; i++) {
            float v = (float) (first + i * step);
            // avoid printing "-0"
            entries[i] = Math.abs(v) < step * 1e-6 ? 0f : v;
        }
    }

    private static long labelsFor(float min, float max, double step, boolean snapRange) {
        if (snapRange) {
            // the range widened to whole steps has one label per step plus one
            return (long) (Math.ceil(max / step - 1e-6) - Math.floor(min / step + 1e-6)) + 1;
        }
        return (long) (Math.floor(max / step + 1e-6) - Math.ceil(min / step - 1e-6)) + 1;
    }

    private double applyGranularity(double step) {
        if (granularityEnabled && granularity > 0f) {
            step = Math.max(step, granularity);
            step = Math.ceil(step / granularity - 1e-6) * granularity;
        }
        return step;
    }

    /** The largest of 1, 2 or 5 times a power of ten that is not above raw. */
    private static double niceFloor(double raw) {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction >= 5 - 1e-9 ? 5 : fraction >= 2 - 1e-9 ? 2 : 1;
        return nice * magnitude;
    }

    /** The next of 1, 2 or 5 times a power of ten above step. */
    private static double nextNice(double step) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(step) + 1e-9));
        double fraction = step / magnitude;
        if (fraction < 2 - 1e-9) {
            return 2 * magnitude;
        }
        if (fraction < 5 - 1e-9) {
            return 5 * magnitude;
        }
        return 10 * magnitude;
    }

    public float[] getEntries() {
        return entries;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisRange() {
        return axisMaximum - axisMinimum;
    }
}
