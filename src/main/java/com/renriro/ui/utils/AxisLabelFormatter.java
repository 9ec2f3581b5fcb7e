/*
 * Maps chart axis values to text labels by truncating the float to an index into the label list,
 * so 2.7 gives labels.get(2). With no labels, or with an index out of range, it returns "-" and
 * logs the error.
 */
package com.renriro.ui.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

public final class AxisLabelFormatter implements IAxisValueFormatter
{
    private List<String> labels;

    public final void setLabels(final List<String> labels)
    {
        this.labels = labels;
    }

    @Override
    public final String getFormattedValue(float value, AxisBase axis)
    {
        String result = "-";
        try
        {
            if (this.labels != null && this.labels.size() > 0)
            {
                result = this.labels.get((int)value);
            }
        }
        catch (NullPointerException | IndexOutOfBoundsException ex)
        {
            Logger.error(getClass().getSimpleName(), "Error to get value from list");
        }

        return result;
    }
}
