/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.views.basic;

import android.view.View;
import android.view.ViewGroup;

/** Wraps one Android view that is placed on a PDF page. */
public class PDFView {
    private final View view;

    protected PDFView(View view) {
        this.view = view;
    }

    /** The Android view that is drawn on the page. */
    public View getView() {
        return view;
    }

    /** Sets how the view is sized and placed in its parent (sizes are in PDF points). */
    public PDFView setLayout(ViewGroup.LayoutParams layoutParams) {
        view.setLayoutParams(layoutParams);
        return this;
    }
}
