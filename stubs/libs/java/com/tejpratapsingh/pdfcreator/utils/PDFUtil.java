/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.utils;

import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** Writes views, one per page, to an A4 PDF file with android.graphics.pdf.PdfDocument. */
public final class PDFUtil {
    /** A4 width in PDF points (1/72 inch); one view pixel is one point on the page. */
    public static final int PAGE_WIDTH = 595;
    /** A4 height in PDF points. */
    public static final int PAGE_HEIGHT = 842;

    /** Told, on the main thread, how writing the file ended. */
    public interface PDFUtilListener {
        void pdfGenerationSuccess(File savedPDFFile);

        void pdfGenerationFailure(Exception exception);
    }

    private static PDFUtil instance;

    private PDFUtil() {
    }

    public static synchronized PDFUtil getInstance() {
        if (instance == null) {
            instance = new PDFUtil();
        }
        return instance;
    }

    /**
     * Lays each view out at A4 size and draws it as one page (on the calling thread, which must be
     * the main thread), then writes the file on a background thread. The listener is called on
     * the main thread.
     */
    public void generatePDF(List<View> pageViews, String filePath, final PDFUtilListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        PdfDocument created = null;
        final File file;
        try {
            if (filePath == null) {
                throw new IllegalArgumentException("No file path for the PDF");
            }
            file = new File(filePath);
            created = new PdfDocument();
            PdfDocument document = created;
            int pageNumber = 1;
            for (View pageView : pageViews) {
                pageView.measure(View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(PAGE_HEIGHT, View.MeasureSpec.EXACTLY));
                pageView.layout(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create();
                PdfDocument.Page page = document.startPage(info);
                pageView.draw(page.getCanvas());
                document.finishPage(page);
            }
        } catch (Exception | LinkageError e) {
            if (created != null) {
                created.close();
            }
            final Exception failure = e instanceof Exception ? (Exception) e : new Exception(e);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.pdfGenerationFailure(failure);
                    }
                }
            });
            return;
        }

        final PdfDocument document = created;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    File parent = file.getAbsoluteFile().getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create folder " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        document.writeTo(out);
                    }
                } catch (Exception e) {
                    failure = e;
                } finally {
                    document.close();
                }
                final Exception result = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (result == null) {
                            listener.pdfGenerationSuccess(file);
                        } else {
                            listener.pdfGenerationFailure(result);
                        }
                    }
                });
            }
        }, "PDFUtil-write").start();
    }
}
