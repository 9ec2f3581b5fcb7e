/*
 * Chart value formatter that truncates each value toward zero, so 3.9 shows as "3" and -2.5 as
 * "-2".
 */
package com.renriro.ui.utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public final class WholeNumberFormatter implements IValueFormatter
{
    @Override
    public final String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler)
    {
        return "" + ((int) value);
    }
}
