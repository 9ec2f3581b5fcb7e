package com.brarinix.zoemob.api.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Calendar;

/**
 * Time, file and image helpers. Times are kept as whole seconds since the epoch.
 */
public final class CommonUtils {

    public static int currentSeconds() {
        return longMillisToSeconds(System.currentTimeMillis());
    }

    public static int longMillisToSeconds(final long millis) {
        return (int) (millis / 1000);
    }

    public static long secondsToMillis(final int seconds) {
        return seconds * 1000L;
    }

    public static int calendarToSeconds(final Calendar calendar) {
        return longMillisToSeconds(calendar.getTimeInMillis());
    }

    /**
     * First second of the calendar's day, in its time zone.
     */
    public static int getStartOfDaySeconds(final Calendar calendar) {
        final Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return calendarToSeconds(day);
    }

    /**
     * Last second of the calendar's day, in its time zone.
     */
    public static int getEndOfDaySeconds(final Calendar calendar) {
        final Calendar day = (Calendar) calendar.clone();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return getStartOfDaySeconds(day) - 1;
    }

    public static boolean isToday(final int seconds) {
        final Calendar now = Calendar.getInstance();
        return seconds >= getStartOfDaySeconds(now) && seconds <= getEndOfDaySeconds(now);
    }

    /**
     * The end of today less the given number of days, in seconds.
     */
    public static int getFiveDaysBeforeEnd(final int days) {
        final Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return getEndOfDaySeconds(day);
    }

    public static boolean isInteger(final String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidEmail(final String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getExtensionFromMimeType(final String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public static float getAvailableMegabytes(final String path) {
        final StatFs stat = new StatFs(path);
        return stat.getAvailableBytes() / (1024f * 1024f);
    }

    public static void deleteRecursively(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Decodes the image scaled to the given height, keeping its proportions; null if it can't be
     * read.
     */
    public static Bitmap loadScaledBitmap(final String path, final int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        final int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Copy of the bitmap with its corners rounded by the given radius in pixels.
     */
    public static Bitmap getRoundedBitmap(final Bitmap bitmap, final int radius) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
