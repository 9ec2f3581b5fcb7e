/*
 * Small working replacement of the MPAndroidChart library (bar charts) for this app,
 * written from the app's callers: only the members the app calls, plus what they need to work.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A bar chart view. It draws each data set's bars at their x positions, the x labels through the
 * x axis formatter, the y labels of the left and right axes, the values over the bars through the
 * data set's value formatter, and the marker over a tapped bar. The view is always drawn at scale
 * 1: the pinch-zoom, drag, scale and double-tap-zoom switches are only recorded (the app turns
 * them all off).
 */
public class BarChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";

    private BarData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private IMarker marker;

    private boolean pinchZoom = false;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean drawBarShadow = false;
    private boolean drawGridBackground = false;
    private boolean highlightPerDragEnabled = true;
    private boolean fitBars = false;

    private Highlight highlighted;
    private Highlight highlightBeforeGesture;
    private boolean highlightMovedInGesture;
    private float phaseY = 1f;
    private ValueAnimator animator;

    private float xMin;
    private float xMax;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        shadowPaint.setColor(Color.rgb(215, 215, 215));
        highlightPaint.setColor(Color.BLACK);
        highlightPaint.setAlpha(120);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1f));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // ---------------------------------------------------------------- settings

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /** Draws a grey full-height shadow behind every bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    /** Fills the plotting area with light grey. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    /** When on, dragging a finger over the bars moves the highlight with it. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    /** Widens the x range by half a bar on each side, so the first and last bars show whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        notifyDataSetChanged();
    }

    /** The marker drawn over a highlighted bar. */
    public void setMarker(IMarker marker) {
        this.marker = marker;
        if (marker instanceof MarkerView && ((MarkerView) marker).getChartView() == null) {
            ((MarkerView) marker).setChartView(this);
        }
    }

    public IMarker getMarker() {
        return marker;
    }

    public BarData getData() {
        return data;
    }

    /** Shows new data; a highlight of the old data is cleared. */
    public void setData(BarData data) {
        this.data = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    /** Recomputes the axis ranges and labels after the data changed, and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        calculateRanges();
        calculateOffsets();
        invalidate();
    }

    /** Grows the bars from the bottom up over the given time. */
    public void animateY(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMillis));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                postInvalidateOnAnimation();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    /** Highlights a value (null clears the highlight) and redraws. */
    public void highlightValue(Highlight highlight) {
        highlighted = highlight;
        invalidate();
    }

    public Highlight getHighlighted() {
        return highlighted;
    }

    // ---------------------------------------------------------------- geometry

    private boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    private void calculateRanges() {
        if (!hasData()) {
            xMin = 0f;
            xMax = 1f;
            axisLeft.computeEntries(0f, 1f, true);
            axisRight.computeEntries(0f, 1f, true);
            xAxis.computeEntries(0f, 1f, false);
            return;
        }
        float half = data.getBarWidth() / 2f;
        xMin = data.getXMin();
        xMax = data.getXMax();
        if (fitBars) {
            xMin -= half;
            xMax += half;
        }
        if (xMax - xMin <= 0f) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        // bars grow from 0, so 0 is always inside the value range
        float yMin = Math.min(0f, data.getYMin());
        float yMax = Math.max(0f, data.getYMax());
        float range = yMax - yMin;
        if (range <= 0f) {
            range = 1f;
        }
        // room over the highest bar for its value text
        if (yMax > 0f || yMin == 0f) {
            yMax += range * 0.1f;
        }
        if (yMin < 0f) {
            yMin -= range * 0.1f;
        }
        axisLeft.computeEntries(yMin, yMax, true);
        axisRight.computeEntries(yMin, yMax, true);
        xAxis.computeEntries(xMin, xMax, false);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float textHeight(float sizeDp) {
        textPaint.setTextSize(dp(sizeDp));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float maxLabelWidth(AxisBase axis) {
        textPaint.setTextSize(dp(axis.getTextSize()));
        float max = 0f;
        for (float v : axis.getEntries()) {
            max = Math.max(max, textPaint.measureText(axis.getFormattedLabel(v)));
        }
        return max;
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void calculateOffsets() {
        float pad = dp(5f);
        float left = pad;
        float right = pad;
        float top = pad;
        float bottom = pad;
        if (showsLabels(axisLeft)) {
            left += maxLabelWidth(axisLeft) + pad;
        }
        if (showsLabels(axisRight)) {
            right += maxLabelWidth(axisRight) + pad;
        }
        float yLabelHalf = Math.max(showsLabels(axisLeft) ? textHeight(axisLeft.getTextSize()) : 0f,
                showsLabels(axisRight) ? textHeight(axisRight.getTextSize()) : 0f) / 2f;
        float xLabels = showsLabels(xAxis) ? textHeight(xAxis.getTextSize()) + pad : 0f;
        XAxis.XAxisPosition pos = xAxis.getPosition();
        top += Math.max(yLabelHalf, (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED) ? xLabels : 0f);
        bottom += Math.max(yLabelHalf, (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED) ? xLabels : 0f);
        if (legend.isEnabled() && data != null && data.getDataSetCount() > 0) {
            bottom += Math.max(textHeight(legend.getTextSize()), dp(8f)) + pad;
        }
        // marker room over the highest bar is not reserved; the marker keeps itself inside the view
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        viewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateOffsets();
    }

    private float xToPixel(float x) {
        float range = xMax - xMin;
        return viewPortHandler.contentLeft() + (x - xMin) / range * viewPortHandler.contentWidth();
    }

    private float pixelToX(float px) {
        float range = xMax - xMin;
        return xMin + (px - viewPortHandler.contentLeft()) / viewPortHandler.contentWidth() * range;
    }

    private float yToPixel(YAxis axis, float y) {
        float range = axis.getAxisRange();
        if (range <= 0f) {
            range = 1f;
        }
        return viewPortHandler.contentBottom() - (y - axis.getAxisMinimum()) / range * viewPortHandler.contentHeight();
    }

    private void barBounds(BarEntry e, RectF out) {
        float half = data.getBarWidth() / 2f;
        float base = yToPixel(axisLeft, 0f);
        float top = yToPixel(axisLeft, e.getY() * phaseY);
        out.set(xToPixel(e.getX() - half), Math.min(base, top), xToPixel(e.getX() + half), Math.max(base, top));
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            textPaint.setTextSize(dp(12f));
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        if (viewPortHandler.getChartWidth() != getWidth() || viewPortHandler.getChartHeight() != getHeight()) {
            calculateOffsets();
        }
        RectF content = viewPortHandler.getContentRect();

        if (drawGridBackground) {
            canvas.drawRect(content, gridBackgroundPaint);
        }
        drawGridLines(canvas, content);

        int saveId = canvas.save();
        canvas.clipRect(content);
        drawBars(canvas);
        drawHighlight(canvas);
        canvas.restoreToCount(saveId);

        drawAxisLines(canvas, content);
        drawXLabels(canvas, content);
        drawYLabels(canvas, axisLeft, content);
        drawYLabels(canvas, axisRight, content);
        drawValues(canvas, content);
        drawLegend(canvas);
        drawMarker(canvas);
    }

    private void drawGridLines(Canvas canvas, RectF content) {
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            linePaint.setColor(xAxis.getGridColor());
            for (float v : xAxis.getEntries()) {
                float px = xToPixel(v);
                canvas.drawLine(px, content.top, px, content.bottom, linePaint);
            }
        }
        for (YAxis axis : new YAxis[] {axisLeft, axisRight}) {
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                linePaint.setColor(axis.getGridColor());
                for (float v : axis.getEntries()) {
                    float py = yToPixel(axis, v);
                    canvas.drawLine(content.left, py, content.right, py, linePaint);
                }
            }
            if (axis.isEnabled() && axis.isDrawZeroLineEnabled()) {
                linePaint.setColor(axis.getAxisLineColor());
                float py = yToPixel(axis, 0f);
                canvas.drawLine(content.left, py, content.right, py, linePaint);
            }
        }
    }

    private void drawBars(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e == null) {
                    continue;
                }
                barBounds(e, barRect);
                if (drawBarShadow) {
                    canvas.drawRect(barRect.left, content.top, barRect.right, content.bottom, shadowPaint);
                }
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(barRect, barPaint);
            }
        }
    }

    private BarEntry highlightedEntry() {
        if (highlighted == null || data == null) {
            return null;
        }
        IBarDataSet set = data.getDataSetByIndex(highlighted.getDataSetIndex());
        if (set == null || !set.isHighlightEnabled()) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry e = set.getEntryForIndex(i);
            if (e != null && e.getX() == highlighted.getX()) {
                return e;
            }
        }
        return null;
    }

    private void drawHighlight(Canvas canvas) {
        BarEntry e = highlightedEntry();
        if (e != null) {
            barBounds(e, barRect);
            canvas.drawRect(barRect, highlightPaint);
        }
    }

    private void drawAxisLines(Canvas canvas, RectF content) {
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(xAxis.getAxisLineColor());
            XAxis.XAxisPosition pos = xAxis.getPosition();
            if (pos != XAxis.XAxisPosition.BOTTOM && pos != XAxis.XAxisPosition.BOTTOM_INSIDE) {
                canvas.drawLine(content.left, content.top, content.right, content.top, linePaint);
            }
            if (pos != XAxis.XAxisPosition.TOP && pos != XAxis.XAxisPosition.TOP_INSIDE) {
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            linePaint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            linePaint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
        }
    }

    private void drawXLabels(Canvas canvas, RectF content) {
        if (!showsLabels(xAxis)) {
            return;
        }
        float pad = dp(5f);
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        XAxis.XAxisPosition pos = xAxis.getPosition();
        float tolerance = dp(1f);
        for (float v : xAxis.getEntries()) {
            float px = xToPixel(v);
            if (px < content.left - tolerance || px > content.right + tolerance) {
                continue;
            }
            String label = xAxis.getFormattedLabel(v);
            if (pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                canvas.drawText(label, px, content.bottom + pad - fm.ascent, textPaint);
            }
            if (pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED) {
                canvas.drawText(label, px, content.top - pad - fm.descent, textPaint);
            }
            if (pos == XAxis.XAxisPosition.BOTTOM_INSIDE) {
                canvas.drawText(label, px, content.bottom - pad - fm.descent, textPaint);
            }
            if (pos == XAxis.XAxisPosition.TOP_INSIDE) {
                canvas.drawText(label, px, content.top + pad - fm.ascent, textPaint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, RectF content) {
        if (!showsLabels(axis)) {
            return;
        }
        float pad = dp(5f);
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float centre = -(fm.ascent + fm.descent) / 2f;
        float x = left ? content.left - pad : content.right + pad;
        for (float v : axis.getEntries()) {
            canvas.drawText(axis.getFormattedLabel(v), x, yToPixel(axis, v) + centre, textPaint);
        }
    }

    private void drawValues(Canvas canvas, RectF content) {
        float gap = dp(3f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setColor(set.getValueTextColor());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e == null) {
                    continue;
                }
                barBounds(e, barRect);
                float cx = barRect.centerX();
                if (cx < content.left || cx > content.right) {
                    continue;
                }
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, s, viewPortHandler);
                if (text == null) {
                    continue;
                }
                float y = e.getY() >= 0f ? barRect.top - gap - fm.descent : barRect.bottom + gap - fm.ascent;
                canvas.drawText(text, cx, y, textPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        float pad = dp(5f);
        float form = dp(8f);
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = Math.max(fm.descent - fm.ascent, form);
        float top = getHeight() - pad - lineHeight;
        float x = pad;
        for (IBarDataSet set : data.getDataSets()) {
            barPaint.setColor(set.getColor(0));
            float formTop = top + (lineHeight - form) / 2f;
            canvas.drawRect(x, formTop, x + form, formTop + form, barPaint);
            x += form + pad;
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, x, top + (lineHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent, textPaint);
            x += textPaint.measureText(label) + 2 * pad;
        }
    }

    private void drawMarker(Canvas canvas) {
        BarEntry e = highlightedEntry();
        if (marker == null || e == null) {
            return;
        }
        barBounds(e, barRect);
        float y = e.getY() >= 0f ? barRect.top : barRect.bottom;
        marker.refreshContent(e, highlighted);
        marker.draw(canvas, barRect.centerX(), y);
    }

    // ---------------------------------------------------------------- touch

    /** The highlight for the bar under this touch point, or null when there is none. */
    private Highlight highlightAt(float px, float py) {
        if (!hasData() || !viewPortHandler.getContentRect().contains(px, py)) {
            return null;
        }
        float x = pixelToX(px);
        float half = data.getBarWidth() / 2f;
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e == null) {
                    continue;
                }
                float distance = Math.abs(e.getX() - x);
                if (distance <= half && distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasData() || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                highlightBeforeGesture = highlighted;
                highlightMovedInGesture = false;
                if (getParent() != null && highlightPerDragEnabled) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (highlightPerDragEnabled) {
                    Highlight moved = highlightAt(event.getX(), event.getY());
                    if (moved != null && !moved.equalTo(highlighted)) {
                        highlightMovedInGesture = true;
                        highlightValue(moved);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                Highlight h = highlightAt(event.getX(), event.getY());
                if (h == null) {
                    // a tap on empty space clears the highlight
                    highlightValue(null);
                } else if (!highlightMovedInGesture && h.equalTo(highlightBeforeGesture)) {
                    // a tap on the highlighted bar clears it
                    highlightValue(null);
                } else {
                    highlightValue(h);
                }
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
