/*
 * Small working replacement of the PDFCreatorAndroid library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.tejpratapsingh.pdfcreator.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes views, one per page, to an A4 PDF file: each page is drawn into a bitmap and OpenPDF writes the images. */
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
     * Lays each view out at A4 size and draws it into a bitmap as one page (on the calling thread,
     * which must be the main thread), then writes the file on a background thread. The listener is
     * called on the main thread.
     */
    public void generatePDF(List<View> pageViews, String filePath, final PDFUtilListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final List<byte[]> pages = new ArrayList<>();
        final File file;
        try {
            if (filePath == null) {
                throw new IllegalArgumentException("No file path for the PDF");
            }
            file = new File(filePath);
            Bitmap bitmap = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[PAGE_WIDTH * PAGE_HEIGHT];
            for (View pageView : pageViews) {
                pageView.measure(View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(PAGE_HEIGHT, View.MeasureSpec.EXACTLY));
                pageView.layout(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
                bitmap.eraseColor(Color.WHITE);
                pageView.draw(new Canvas(bitmap));
                bitmap.getPixels(pixels, 0, PAGE_WIDTH, 0, 0, PAGE_WIDTH, PAGE_HEIGHT);
                // The page as 8-bit RGB samples, row by row, as an OpenPDF raw image takes them.
                byte[] rgb = new byte[pixels.length * 3];
                for (int i = 0; i < pixels.length; i++) {
                    rgb[i * 3] = (byte) Color.red(pixels[i]);
                    rgb[i * 3 + 1] = (byte) Color.green(pixels[i]);
                    rgb[i * 3 + 2] = (byte) Color.blue(pixels[i]);
                }
                pages.add(rgb);
            }
            bitmap.recycle();
        } catch (Exception | LinkageError e) {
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
                        Document document = new Document(new Rectangle(PAGE_WIDTH, PAGE_HEIGHT), 0, 0, 0, 0);
                        PdfWriter.getInstance(document, out);
                        document.open();
                        for (byte[] rgb : pages) {
                            Image image = Image.getInstance(PAGE_WIDTH, PAGE_HEIGHT, 3, 8, rgb);
                            image.setAbsolutePosition(0, 0);
                            document.newPage();
                            document.add(image);
                        }
                        document.close();
                    }
                } catch (Exception e) {
                    failure = e;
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
