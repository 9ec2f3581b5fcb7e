/*
 * Draws the fast-scroll index over a FastScrollRecyclerView, reading its geometry and selection
 * straight from the view's public fields, so it relies on the view's first onDraw having set them.
 * While the overlay is visible with a current section, it dims the whole list and draws that
 * section's label large in the middle. It then draws every section label down the bar, the current
 * one in white with a bullet beside it, the others in the default blue. The parent must be a
 * FastScrollRecyclerView.
 */
package com.renriro.thirdparty.FastScrollRecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zlifecare.R;

public final class SectionDecoration extends RecyclerView.ItemDecoration {

    private Context context;

    public SectionDecoration(Context context) {
        this.context = context;
    }

    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        FastScrollRecyclerView recyclerView = (FastScrollRecyclerView) parent;
        Typeface typeface = ResourcesCompat.getFont(this.context, R.font.roboto);

        if (!recyclerView.fastScrollEnabled) {
            return;
        }

        float mBarWidth = recyclerView.barWidth;
        float mBarLeft = recyclerView.barLeft;
        float mSectionHeight = recyclerView.sectionHeight;
        float mBarTop = recyclerView.barTop;
        String[] mSections = recyclerView.sections;
        String mCurrentSection = recyclerView.currentSection;
        boolean mShowOverlay = recyclerView.overlayVisible;

        if (mCurrentSection != null & mShowOverlay && !mCurrentSection.equals("")) {

            // draw a translucent layer to make it darker
            Paint tExtensionPaint = new Paint();
            tExtensionPaint.setColor(Color.BLACK);
            tExtensionPaint.setAlpha(30);
            // Alpha 30 of 255 gives a light black tint over the full parent.
            c.drawRect(0, 0, parent.getWidth(), parent.getHeight(), tExtensionPaint);

            // display a giant overlay with the currently selected section text
            float textSize = this.context.getResources().getDimension(R.dimen.fast_scroll_overlay_text_size);

            Paint tPaint = new Paint();
            Integer textColor = androidx.core.content.ContextCompat.getColor(this.context, R.color.blue_default);
            tPaint.setColor(textColor);
            tPaint.setTextSize(textSize);
            tPaint.setTypeface(typeface);
            tPaint.setAntiAlias(true);
            tPaint.setFakeBoldText(true);
            tPaint.setStyle(Paint.Style.FILL);

            // Subtracting the text size approximates centering a single glyph of about that width;
            // subtracting half of descent plus ascent centers the text vertically around
            // mid-height.
            int xPos = (c.getWidth() - (int) textSize) / 2;
            int yPos = (int) ((c.getHeight() / 2) - ((tPaint.descent() + tPaint.ascent()) / 2));
            c.drawText(mCurrentSection.toUpperCase(), xPos, yPos, tPaint);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Typeface boldItalic = Typeface.create(typeface, Typeface.BOLD);

        // The paint is shared across rows, so each branch resets color, alpha, typeface, bold and
        // size; labels are compared upper-cased.
        for (int i = 0; i < mSections.length; i++) {
            // set paint configurations for the current section
            if (mCurrentSection != null & mShowOverlay && !mCurrentSection.equals("") && mCurrentSection != null && mSections[i].toUpperCase().equals(mCurrentSection.toUpperCase())) {
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                paint.setFakeBoldText(true);
                paint.setTypeface(boldItalic);
                paint.setTextSize(mBarWidth / 2);

                // Row i's baseline is barTop + paddingTop + (i + 1) * sectionHeight; with barTop
                // 14.4 and sectionHeight 36, row 0 sits at 50.4 plus padding, and text at half the
                // bar width starts a quarter bar width right of barLeft.
                c.drawText(mSections[i].toUpperCase(), mBarLeft + paint.getTextSize() / 2, mBarTop + parent.getPaddingTop() + (i + 1) * mSectionHeight, paint);

                paint.setTextSize(mBarWidth);
                // The bullet uses the full bar width as text size and sits left of barLeft, a
                // third of a row lower than the label.
                c.drawText("•", (float) (mBarLeft - paint.getTextSize() / 3), mBarTop + parent.getPaddingTop() + (i + 1) * mSectionHeight + mSectionHeight / 3, paint);
            } else {
                Integer textColor = androidx.core.content.ContextCompat.getColor(this.context, R.color.blue_default);
                paint.setColor(textColor);
                paint.setAlpha(240);
                paint.setTypeface(boldItalic);
                paint.setFakeBoldText(false);
                paint.setTextSize(mBarWidth / 2);

                c.drawText(mSections[i].toUpperCase(), mBarLeft + paint.getTextSize() / 2, mBarTop + parent.getPaddingTop() + (i + 1) * mSectionHeight, paint);
            }
        }
    }
}
