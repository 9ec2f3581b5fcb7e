package com.renriro.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;

/**
 * Classe utilitária com métodos para se trabalhar com o armazenamento e recuperação de arquivos.
 */
public final class DiskUtil {

    /**
     * Salva um bitmap em um arquivo.
     * @param bitmap Bitmap a ser salvo
     * @param pathName Nome de um subdiretório no qual o arquivo será armazenado
     * @param fileName Nome do arquivo a ser salvo
     * @param subFolderName Nome do subdiretório onde o arquivo será salvo
     * @param compressFormat Formato de compressão
     * @param mActivity Activity base
     * @return Caminho absoluto do arquivo gerado
     */
    public static String saveBitmap(Bitmap bitmap, String pathName, String fileName, String subFolderName, Bitmap.CompressFormat compressFormat, Activity mActivity) {
        // A null bitmap returns null, the same result as a write failure below, so callers cannot
        // tell the two apart.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes the whole image in memory at quality 60 before any file is touched. PNG is
        // lossless and ignores the quality value.
        bitmap.compress(compressFormat, 60, bytes);

        // Despite its name, this holds the full file name. It stays "" for any format other than
        // PNG, JPEG or WEBP.
        String extension = "";
        // The name is prefixed with CommonUtils.currentSeconds() and "_", e.g. "1234_photo"
        // becomes "1234_photo.jpeg" for JPEG.
        String currentDateTime = CommonUtils.currentSeconds() + "_" + fileName;
        if (compressFormat == Bitmap.CompressFormat.PNG) {
            extension = currentDateTime + ".png";
        } else if (compressFormat == Bitmap.CompressFormat.JPEG) {
            extension = currentDateTime + ".jpeg";
        } else if (compressFormat == Bitmap.CompressFormat.WEBP) {
            extension = currentDateTime + ".webp";
        }

        // subFolderName is the subdirectory and pathName the tenant segment, giving
        // filesDir/<pathName>/<subFolderName>/, or filesDir/<pathName>/images/ when subFolderName
        // is empty.
        File file = getOrCreateDir(subFolderName, pathName, mActivity);
        if (!file.exists()) {
            file.exists();
            file.mkdirs();
        }
        file = new File(file, extension);
        try {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(bytes.toByteArray());
            } finally {
                fileOutputStream.close();
            }

            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .parse("file://" + file.getAbsolutePath())));

            // A second scan request uses the bare path as the URI. Any failure here is ignored so
            // it cannot turn a written file into a null result.
            try {
                String imagePath = file.getAbsolutePath();
                Uri uri = Uri.parse(imagePath);
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            } catch (Exception ignore) {}

            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception while creating, writing or announcing the file yields null.
            return null;
        }
    }

    /**
     * Método responsável por obter o local para salvar imagens na aplicação
     * @param path Diretório do storage
     * @param tenant Identificador do tenant
     * @param context Contexto da aplicação
     * @return O diretório de imagens requisitado
     */
    public static String getImageDir(String path, String tenant, Context context) {
        // Builds the same layout as getOrCreateDir under internal storage. For example, tenant
        // "t1" and path "docs" give filesDir/t1/docs, and an empty path gives filesDir/t1/images.
        File file = context.getFilesDir();
        File imageDir;
        if (TextUtils.isEmpty(path)) {
            imageDir = new File(file, tenant + "/images/");
        } else {
            imageDir = new File(file, tenant + "/" + path + "/");
        }
        if (!imageDir.exists() || !imageDir.isDirectory()) {
            imageDir.mkdirs();
        }
        // The path is returned whether or not mkdirs succeeded.
        return imageDir.getPath();
    }


    /**
     * Returns null, after logging, only when getCacheDir throws.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir;
        try {
            cacheDir = context.getCacheDir();
        } catch (Exception e) {
            Logger.logError(context.getClass().getName(), "getCacheDir() : File -> Error to get or create cache external Storage Public Directory");
            DeviceStatisticLogger deviceStatisticLogger = new DeviceStatisticLogger(context);
            deviceStatisticLogger.logEventWithException("DiskUtil", "HasSpace", "getCacheDir() : File -> Error to get or create cache external Storage Public Directory", e);

            return null;
        }
        return cacheDir;
    }

    private static File getOrCreateDir(String path, String tenant, Context context) {
        File file = context.getFilesDir();
        File imageDir;
        if (TextUtils.isEmpty(path)) {
            imageDir = new File(file, tenant + "/images/");
        } else {
            imageDir = new File(file, tenant + "/" + path + "/");
        }
        if (!imageDir.exists() || !imageDir.isDirectory()) {
            imageDir.mkdirs();
        }
        return imageDir;
    }


    /**
     * Creates the tenant's images directory as a side effect, but never the file itself.
     */
    public static boolean fileExists(Context context, String storageTenant, String fileName) {
        File file = getOrCreateFile(context, storageTenant, fileName) ;

        return file != null && file.exists();
    }

    /**
     * Resolves fileName inside filesDir/<tenant>/images/ without creating the file.
     */
    public static File getFile(Context context, String storageTenant, String fileName) {
        File file = getOrCreateDir(null, storageTenant, context);
        return new File(file, fileName);
    }

    public static File getOrCreateFile(Context context, String storageTenant, String fileName) {
        File file = null;
        File dir = getOrCreateDir(null, storageTenant, context);

        if (dir != null) {
            if (!dir.exists()) {
                dir.exists();
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }

            // Only the directory is created here; the returned File may not exist on disk.
            file = new File(dir, fileName);
        }

        return file;
    }

    /**
     * Validação de espaço disponível em disco. Valor mínimo hardcoded: 30MB.
     * @param context Contexto da aplicação
     * @return Retorna True caso exista espaço mínimo de 30MB, False caso não exista.
     */
    public static boolean hasSpace(Context context) {
        // A null context is reported as "no space".
        if (context == null)
            return false;

        //Verifica espaço em memória
        String packageName = context.getPackageName();
        File externalPath;
        try {
            // Uses the package name as a folder in public external storage. Every failure on the
            // way to measuring it returns false.
            externalPath = Environment.getExternalStoragePublicDirectory(packageName + "/");
        } catch (Exception e) {
            Logger.logError(context.getClass().getName(), "hasSpace() -> Error to get external Storage Public Directory");
            DeviceStatisticLogger deviceStatisticLogger = new DeviceStatisticLogger(context);
            deviceStatisticLogger.logEventWithException("DiskUtil", "HasSpace", "hasSpace() -> Error to get external Storage Public Directory", e);

            return false;
        }

        try {
            if (!externalPath.exists() || !externalPath.isDirectory()) {
                externalPath.mkdirs();
            }
        } catch (Exception e) {
            Logger.logError(context.getClass().getName(), "hasSpace() -> Error to create directory on device.");
            DeviceStatisticLogger deviceStatisticLogger = new DeviceStatisticLogger(context);
            deviceStatisticLogger.logEventWithException("DiskUtil", "HasSpace", "hasSpace() -> Error to create directory on device.", e);

            return false;
        }

        Float availableMegabytes = Float.valueOf(CommonUtils.getAvailableMegabytes(externalPath.getPath()));

        // The 30 MB limit is inclusive: exactly 30 available counts as enough.
        return availableMegabytes >= 30;
    }

    public static String saveResizedImage(Context context, String filename, String imagePath, String path) throws IOException {
        // context is required for the locale-dependent date and time format stamped on the image.
        if (context == null) {
            throw new NullPointerException("Context must not be null.");
        }
        File directory = new File(path);
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }

        final int MAX_IMAGE_DIMENSION = 1536;
        final int GalleryImageSide = MAX_IMAGE_DIMENSION;

        // Resize bitmap proportionally
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixel memory.
        options.inJustDecodeBounds = true;
        FileInputStream fileInputStream;

        fileInputStream = new FileInputStream(imagePath);
        BitmapFactory.decodeStream(fileInputStream, null, options);
        fileInputStream.close();

        int scaleFactor = 1;

        if (options.outHeight > GalleryImageSide || options.outWidth > GalleryImageSide) {
            // This is 2^ceil(log2(longestSide / 1536)), a power-of-two sample size. For a
            // 4000x3000 image, 4000/1536 ≈ 2.6, log2 ≈ 1.38, ceil gives 2, so inSampleSize is 4
            // and the result is about 1000x750.
            scaleFactor = (int) Math.pow(2, (int) Math.ceil(Math.log(GalleryImageSide /
                    (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scaleFactor;

        // Reopens the file because the bounds pass consumed the first stream.
        fileInputStream = new FileInputStream(imagePath);

        Bitmap unscaledBitmap = BitmapFactory.decodeStream(fileInputStream, null, opts);
        fileInputStream.close();

        String currentDateTime = CommonUtils.currentSeconds() + "_" + filename;
        File photo = new File(directory, currentDateTime+".jpg");

        // Rotate / mirror according to the EXIF orientation
        ExifInterface exif;
        exif = new ExifInterface(imagePath);

        // EXIF orientation values follow the standard meanings: 6, 3 and 8 are rotations, 2 and 4
        // are mirrors, and 5 and 7 combine both. Any other value, including 1, keeps the identity
        // matrix.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        if (orientation == 6) {
            matrix.preRotate(90);
        }
        else if (orientation == 3) {
            matrix.preRotate(180);
        }
        else if (orientation == 8) {
            matrix.preRotate(270);
        }
        else if (orientation ==2) {
            matrix.preScale(-1, 1);
        }
        else if (orientation == 4) {
            matrix.preScale(1, -1);
        }
        else if (orientation == 5) {
            matrix.preRotate(-90);
            matrix.preScale(-1, 1);
        }
        else if (orientation == 7) {
            matrix.preRotate(90);
            matrix.preScale(-1, 1);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);

        // Dimensions are read now because copyBitmapThroughFile recycles rotatedBitmap.
        int w = rotatedBitmap.getWidth();
        int h = rotatedBitmap.getHeight();

        // Get bitmap copy to be manipulated
        Bitmap stampedBitmap = copyBitmapThroughFile(rotatedBitmap);

        Date d = new Date();

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String dateDescription = dateFormat.format(d);

        dateFormat = android.text.format.DateFormat.getTimeFormat(context);
        String TimeDescription = dateFormat.format(d);

        String str = dateDescription+" - "+TimeDescription;

        // The Canvas draws into the copy, which copyBitmapThroughFile always returns mutable.
        Canvas canvas = new Canvas(stampedBitmap);

        // Draw time date
        Paint paint = new Paint();
        paint.setTextSize(25); // Text Size
        paint.setColor(Color.WHITE); // Text Color
        paint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);

        // Right-aligns the stamp 50 px from the right edge, with the baseline the text height plus
        // 25 px above the bottom. With w=1000 and a text width of 200, x=750.
        float x = w - bounds.width() - 50;
        float y = h - bounds.height() - 25;
        canvas.drawText(str, x, y, paint);

        // Draw the text again with a shadow
        paint.setShadowLayer(5.0f, 3.0f, 3.0f, Color.BLACK);
        canvas.drawText(str, x, y, paint);

        // Free the decoded bitmap
        unscaledBitmap.recycle();

        FileOutputStream outputFile = new FileOutputStream(photo);
        try {
            // Re-encodes as JPEG at quality 60 whatever the source format was.
            stampedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputFile);

            outputFile.flush();
        } finally {
            outputFile.close();
        }

        return photo.getPath();
    }

    /**
     * Moves the pixels through a memory-mapped file so that the original can be recycled before
     * the new bitmap is allocated. This keeps only one pixel buffer in the heap at a time.
     */
    private static Bitmap copyBitmapThroughFile(Bitmap bitmap) {
        File f = null;
        RandomAccessFile file = null;
        try {
            f = File.createTempFile("bitmap", ".tmp");
            file=new RandomAccessFile(f,"rw");

            int width=bitmap.getWidth();
            int height=bitmap.getHeight();
            Bitmap.Config type=bitmap.getConfig();
            FileChannel channel=file.getChannel();
            // The mapping size is rowBytes × height, exactly the byte count copyPixelsToBuffer
            // writes.
            MappedByteBuffer map=channel.map(FileChannel.MapMode.READ_WRITE, 0,bitmap.getRowBytes()*height);
            // Pixels must be copied out before recycle() frees them.
            bitmap.copyPixelsToBuffer(map);
            bitmap.recycle();
            System.gc();
            bitmap=Bitmap.createBitmap(width, height, type);
            // Rewinds because copyPixelsToBuffer advanced the position to the end.
            map.position(0);
            bitmap.copyPixelsFromBuffer(map);
            channel.close();
            file.close();
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } catch (FileNotFoundException e) {
            // On an I/O failure, a mutable copy of the bitmap passed in is returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {}
            }
            if (f != null) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }

        return bitmap.isMutable() ? bitmap : bitmap.copy(bitmap.getConfig(), true);
    }
}
