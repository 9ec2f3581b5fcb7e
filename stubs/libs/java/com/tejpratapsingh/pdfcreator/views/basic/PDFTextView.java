/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A block of text on a PDF page. */
public class PDFTextView extends PDFView {
    /** Text sizes, in PDF points. */
    public enum PDF_TEXT_SIZE {
        SMALL(8f), P(10f), H3(13f), H2(16f);

        private final float points;

        PDF_TEXT_SIZE(float points) {
            this.points = points;
        }

        public float getPoints() {
            return points;
        }
    }

    public PDFTextView(Context context, PDF_TEXT_SIZE textSize) {
        super(new TextView(context));
        TextView textView = getView();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.getPoints());
        textView.setTextColor(Color.BLACK);
        textView.setIncludeFontPadding(false);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public TextView getView() {
        return (TextView) super.getView();
    }

    /** Plain text, shown as written. */
    public PDFTextView setText(String text) {
        getView().setText(text);
        return this;
    }

    /** Styled text, with its spans. */
    public PDFTextView setText(SpannableString text) {
        getView().setText(text);
        return this;
    }
}
