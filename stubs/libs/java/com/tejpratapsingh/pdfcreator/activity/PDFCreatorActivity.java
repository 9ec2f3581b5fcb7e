/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tejpratapsingh.pdfcreator.utils.PDFUtil;
import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity that builds a PDF from a header (repeated on every page) and a body that flows over
 * as many A4 pages as it needs. Subclasses give the views; {@link #createPDF} lays them out,
 * writes the file into the app's files folder and shows the pages on screen.
 */
public abstract class PDFCreatorActivity extends AppCompatActivity {
    /** Page margin on every side, in PDF points. */
    private static final int PAGE_MARGIN = 24;

    private LinearLayout pagePreview;
    private TextView statusText;
    private ProgressBar progressBar;

    /** The header of the page with this zero-based index; may be null for no header. */
    protected abstract PDFHeaderView getHeaderView(int page);

    /** All content of the document, in order. */
    protected abstract PDFBody getBodyViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.LTGRAY);

        progressBar = new ProgressBar(this);
        root.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

        statusText = new TextView(this);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        statusText.setPadding(pad, pad, pad, pad);
        root.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        pagePreview = new LinearLayout(this);
        pagePreview.setOrientation(LinearLayout.VERTICAL);
        pagePreview.setPadding(pad, 0, pad, pad);
        scroll.addView(pagePreview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /**
     * Builds the pages and writes them to getFilesDir()/fileName (".pdf" is added when missing).
     * The work starts once the current main-thread task (such as onCreate) has returned; the
     * listener is called on the main thread with the file or the failure.
     */
    protected void createPDF(final String fileName, final PDFUtil.PDFUtilListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                buildAndWrite(fileName, listener);
            }
        });
    }

    private void buildAndWrite(String fileName, final PDFUtil.PDFUtilListener listener) {
        final List<View> pages;
        final File file;
        try {
            if (fileName == null || fileName.trim().isEmpty()) {
                throw new IllegalArgumentException("No file name for the PDF");
            }
            if (isFinishing()) {
                throw new IllegalStateException("The activity is finishing");
            }
            String name = fileName.toLowerCase().endsWith(".pdf") ? fileName : fileName + ".pdf";
            file = new File(getFilesDir(), name);
            pages = layOutPages();
        } catch (Exception e) {
            showStatus("PDF not created: " + e.getMessage());
            if (listener != null) {
                listener.pdfGenerationFailure(e);
            }
            return;
        }

        PDFUtil.getInstance().generatePDF(pages, file.getPath(), new PDFUtil.PDFUtilListener() {
            @Override
            public void pdfGenerationSuccess(File savedPDFFile) {
                showStatus(savedPDFFile.getPath());
                showPreview(pages);
                if (listener != null) {
                    listener.pdfGenerationSuccess(savedPDFFile);
                }
            }

            @Override
            public void pdfGenerationFailure(Exception exception) {
                showStatus("PDF not created: " + exception.getMessage());
                if (listener != null) {
                    listener.pdfGenerationFailure(exception);
                }
            }
        });
    }

    /**
     * Fills pages top to bottom: each page gets its header, then as many body views as fit in
     * the page height. A body view taller than a whole page gets a page of its own and is cut.
     */
    private List<View> layOutPages() {
        PDFBody body = getBodyViews();
        List<PDFView> items = body != null ? body.getChildViewList() : new ArrayList<PDFView>();
        List<View> pages = new ArrayList<>();
        int next = 0;
        int pageIndex = 0;
        do {
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(Color.WHITE);
            page.setPadding(PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN);

            PDFHeaderView header = getHeaderView(pageIndex);
            if (header != null) {
                addDetached(page, header.getView());
            }
            int onThisPage = 0;
            while (next < items.size()) {
                View item = items.get(next).getView();
                addDetached(page, item);
                page.measure(View.MeasureSpec.makeMeasureSpec(PDFUtil.PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (page.getMeasuredHeight() > PDFUtil.PAGE_HEIGHT && onThisPage > 0) {
                    page.removeView(item);
                    break;
                }
                onThisPage++;
                next++;
            }
            pages.add(page);
            pageIndex++;
        } while (next < items.size());
        return pages;
    }

    private static void addDetached(ViewGroup parent, View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child);
    }

    private void showStatus(String text) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /** Shows each page, already laid out at A4 size, as a picture. */
    private void showPreview(List<View> pages) {
        if (pagePreview == null) {
            return;
        }
        pagePreview.removeAllViews();
        int gap = Math.round(8 * getResources().getDisplayMetrics().density);
        for (View page : pages) {
            Bitmap bitmap = Bitmap.createBitmap(PDFUtil.PAGE_WIDTH, PDFUtil.PAGE_HEIGHT, Bitmap.Config.RGB_565);
            bitmap.eraseColor(Color.WHITE);
            page.draw(new Canvas(bitmap));
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = gap;
            pagePreview.addView(image, params);
        }
    }
}
