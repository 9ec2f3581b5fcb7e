/*
 * Chart marker that shows text for the highlighted entry in a popup placed centred above the
 * touched point.
 */
package com.renriro.ui.utils;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.zlifecare.R;

public final class ChartMarkerView extends MarkerView
{
    private TextView contentView;

    public ChartMarkerView(Context context)
    {
        super(context, R.layout.marker_performance);
        contentView = findViewById(R.id.tvContent);
    }

    @Override
    public final MPPointF getOffset()
    {
        // Minus half the width and minus the full height put the marker's bottom centre on the
        // highlighted point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    @Override
    public final void refreshContent(Entry e, Highlight highlight)
    {
        // The Y value, truncated to an int, chooses the plural form and is also the second format
        // argument; the entry's data as text is the first. A Y of 3.8 uses quantity 3.
        String contentText = getResources().getQuantityString(
                R.plurals.chart_marker,
                (int)e.getY(),
                "" + e.getData(),
                (int)e.getY());

        contentView.setText(contentText);
        super.refreshContent(e, highlight);
    }
}
