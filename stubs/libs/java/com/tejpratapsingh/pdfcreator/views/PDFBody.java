/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.views;

import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

import java.util.ArrayList;
import java.util.List;

/** The content of the document, in order; it flows over as many pages as it needs. */
public class PDFBody {
    private final List<PDFView> childViews = new ArrayList<>();

    public PDFBody addView(PDFView view) {
        childViews.add(view);
        return this;
    }

    public List<PDFView> getChildViewList() {
        return childViews;
    }
}
