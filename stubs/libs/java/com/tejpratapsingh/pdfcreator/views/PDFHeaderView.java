/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

/** The top of a page: its children are stacked from top to bottom. */
public class PDFHeaderView extends PDFView {
    public PDFHeaderView(Context context) {
        super(new LinearLayout(context));
        LinearLayout column = getView();
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public LinearLayout getView() {
        return (LinearLayout) super.getView();
    }

    public PDFHeaderView addView(PDFView child) {
        if (child.getView().getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getView().getParent()).removeView(child.getView());
        }
        getView().addView(child.getView());
        return this;
    }
}
