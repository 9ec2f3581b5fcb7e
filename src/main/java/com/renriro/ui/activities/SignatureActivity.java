package com.renriro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.renriro.app.ZmActivity;
import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets the user draw a signature and saves it as a JPEG under the app's files, in the folder
 * "path" (relative, e.g. "images/") of the tenant "companyId". Started for request 6330 by
 * QuizActivity and TaskActivity with the extras path, companyId, deviceId and s3Key.
 * <p>
 * On save the result is code 1 (RESULT_FIRST_USER) with "s3Key", the storage key of the
 * signature, and "path", the absolute path of the new file. An incoming s3Key that already names
 * a signature file (".jpg") is kept, so the caller replaces the old file under the same key;
 * otherwise it is the key prefix and the file name is appended. "Remove" returns the incoming key
 * with an empty path, which the callers read as a removed signature. Back cancels.
 */
public class SignatureActivity extends ZmActivity {

    private static final String TAG = "SignatureActivity";

    private SignaturePad signaturePad;

    private String path;
    private String companyId;
    private String deviceId;
    private String s3Key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.signature_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        companyId = intent.getStringExtra("companyId");
        deviceId = intent.getStringExtra("deviceId");
        s3Key = intent.getStringExtra("s3Key");

        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.flSignaturePad)).addView(signaturePad);

        findViewById(R.id.btnSignatureClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        findViewById(R.id.btnSignatureSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });

        // Removing only makes sense for a signature that was saved before.
        Button removeButton = findViewById(R.id.btnSignatureRemove);
        if (hasSavedSignature()) {
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(s3Key, "");
                }
            });
        } else {
            removeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasSavedSignature() {
        return !TextUtils.isEmpty(s3Key) && s3Key.endsWith(".jpg");
    }

    /**
     * Writes the drawing to a new file (a new name each time, because the callers delete the file
     * of the previous signature after this one is returned) and hands it back.
     */
    private void saveSignature() {
        if (signaturePad.isEmpty()) {
            Toast.makeText(this, R.string.signature_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = "signature_" + deviceId + "_" + System.currentTimeMillis() + ".jpg";
        File file = new File(DiskUtil.getImageDir(path, companyId, this), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                signaturePad.toBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error saving signature to " + file.getPath(), e);
            Toast.makeText(this, R.string.signature_save_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String key = s3Key;
        if (!hasSavedSignature()) {
            String prefix = !TextUtils.isEmpty(s3Key) ? s3Key : companyId + "/" + path;
            while (prefix.endsWith("/")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            key = prefix + "/" + fileName;
        }
        finishWithResult(key, file.getAbsolutePath());
    }

    private void finishWithResult(String key, String filePath) {
        Intent data = new Intent();
        data.putExtra("s3Key", key);
        data.putExtra("path", filePath);
        setResult(RESULT_FIRST_USER, data);
        finish();
    }

    /**
     * Drawing surface: follows the finger with a black line on white.
     */
    private static final class SignaturePad extends View {

        private final Path strokes = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;
        private float lastX;
        private float lastY;

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(GeneralHelper.dpToPx(3, context));
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            strokes.reset();
            empty = true;
            invalidate();
        }

        Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(strokes, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(strokes, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    strokes.moveTo(x, y);
                    // A tap alone leaves a dot.
                    strokes.lineTo(x + 0.1f, y + 0.1f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    strokes.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    break;
                case MotionEvent.ACTION_UP:
                    strokes.lineTo(x, y);
                    break;
                default:
                    return false;
            }
            lastX = x;
            lastY = y;
            empty = false;
            invalidate();
            return true;
        }
    }
}
