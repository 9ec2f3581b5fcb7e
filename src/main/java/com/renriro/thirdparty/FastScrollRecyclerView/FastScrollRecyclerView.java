/*
 * Extends RecyclerView with a vertical section index bar at its right edge: it computes the bar's
 * geometry and section list, handles touches on the bar, and exposes the results in public fields
 * that SectionDecoration reads to draw. Geometry and sections are set up lazily on the first
 * onDraw; refreshSections reloads only the sections. A touch inside the bar maps its y position to
 * a section, looks up that section's adapter position through SectionIndexProvider, scrolls a
 * LinearLayoutManager there and shows the overlay, which is hidden 100 ms after the finger lifts.
 * The adapter must implement SectionIndexProvider and the layout manager must be a
 * LinearLayoutManager.
 */
package com.renriro.thirdparty.FastScrollRecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class FastScrollRecyclerView extends RecyclerView {

    private Context context;

    private boolean initialized = false;
    public float barWidth;
    public float barLeft;
    public float barTop;
    public boolean overlayVisible = false;
    public boolean fastScrollEnabled = true;

    public String[] sections;
    public String currentSection;
    private Handler hideHandler;

    public static int SECTION_HEIGHT_DP = 18;
    public static int BAR_WIDTH_DP = 25;

    public float sectionHeight;

    public FastScrollRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs once; getWidth() at this moment fixes barLeft. Example at density 2: barWidth 50
        // px, sectionHeight 36 px, barLeft = width - paddingRight - 60, barTop 14.4.
        if (!initialized) {
            loadSections();

            barWidth = (FastScrollRecyclerView.BAR_WIDTH_DP * context.getResources().getDisplayMetrics().density);
            sectionHeight = (FastScrollRecyclerView.SECTION_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

            barLeft = getWidth() - getPaddingRight() - (float) (barWidth * 1.2);
            barTop = (float) (sectionHeight * 0.4);

            initialized = true;
        }

        super.onDraw(canvas);
    }

    /**
     * Section labels are the adapter's map keys in natural String order. If disabled the array is
     * empty; on an exception it keeps its previous value.
     */
    private void loadSections() {
        try {
            if (fastScrollEnabled == false) {
                sections = new String[0];
                return;
            }

            Set<String> setSections = ((SectionIndexProvider) getAdapter()).getSectionPositions().keySet();
            ArrayList<String> listSections = new ArrayList<String>(setSections);
            Collections.sort(listSections);
            sections = new String[listSections.size()];
            int i = 0;
            for (String s : listSections) {
                sections[i] = s;
                i++;
            }
        } catch (Exception ex) {
            Logger.log(getClass().getSimpleName(), "Error to loadSections.");
        }
    }

    public final void refreshSections() {
        this.loadSections();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int eventType = event.getAction();

        int secNumber;

        switch (eventType) {
            case MotionEvent.ACTION_DOWN:

                // The hit area starts one bar width left of barLeft and spans one sectionHeight
                // per section below barTop.
                if (x < barLeft - barWidth ||
                        y < barTop ||
                        y > barTop + (sectionHeight) * sections.length) {
                    return super.onTouchEvent(event);
                } else {
                    // Example: barTop 14.4, sectionHeight 36, no padding, y = 100 gives 85.6 / 36
                    // = 2.37, so section 2; results are clamped to 0 and sections.length - 1.
                    int sectionNumberCalc = ((y - getPaddingTop() - getPaddingBottom() - barTop) / (sectionHeight) < 0) ? 0 : (int) Math
                            .floor((y - getPaddingTop() - getPaddingBottom() - barTop) / (sectionHeight));
                    secNumber = sectionNumberCalc >= sections.length ? sections.length - 1 : sectionNumberCalc;

                    currentSection = sections[secNumber];
                    overlayVisible = true;

                    int position = 0;
                    // Keys are looked up upper-cased; a missing key scrolls to position 0.
                    if (((SectionIndexProvider) getAdapter()).getSectionPositions().containsKey(currentSection.toUpperCase())) {
                        position = ((SectionIndexProvider) getAdapter()).getSectionPositions().get(currentSection.toUpperCase());
                    }
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);

                    this.invalidate();
                    return true;
                }

            case MotionEvent.ACTION_UP:

                // hide overlay
                hideHandler = new HideOverlayHandler();
                hideHandler.sendEmptyMessageDelayed(0, 100);

                if (x < barLeft - barWidth || y < barTop || y > barTop + (sectionHeight * sections.length)) {
                    return super.onTouchEvent(event);
                } else {
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                // Once the overlay is visible, dragging outside the bar still scrolls, so a drag
                // keeps working past the bar's edge. This formula ignores padding, unlike
                // ACTION_DOWN.
                if (!overlayVisible && (x < barLeft - barWidth || y < barTop || y > barTop + (sectionHeight * sections.length))) {
                    return super.onTouchEvent(event);
                } else {
                    int sectionNumberCalc = ((y - barTop) / (sectionHeight) < 0) ? 0 : (int) Math.floor((y - barTop)
                            / (sectionHeight));
                    secNumber = sectionNumberCalc >= sections.length ? sections.length - 1 : sectionNumberCalc;

                    currentSection = sections[secNumber];
                    overlayVisible = true;

                    int position = 0;
                    if (((SectionIndexProvider) getAdapter()).getSectionPositions().containsKey(currentSection.toUpperCase())) {
                        position = ((SectionIndexProvider) getAdapter()).getSectionPositions().get(currentSection.toUpperCase());
                    }

                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    invalidate();
                    return true;
                }
            case MotionEvent.ACTION_CANCEL:
                // Cancel hides the overlay immediately instead of after the delay.
                overlayVisible = false;
                invalidate();
                return super.onTouchEvent(event);
        }

        // Other actions are consumed without reaching the RecyclerView.
        return true;
    }

    /**
     * The decoration stops drawing when disabled; the sections array keeps its value until
     * refreshSections reloads it.
     */
    public final void setFastScrollEnabled(boolean fastScrollEnabled) {
        this.fastScrollEnabled = fastScrollEnabled;
        invalidate();
    }

    private final class HideOverlayHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            overlayVisible = false;
            FastScrollRecyclerView.this.invalidate();
        }

        private HideOverlayHandler() {
        }
    }
}
