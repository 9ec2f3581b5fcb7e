package com.renriro.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.utils.SessionCache;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

/**
 * Shows one visit, form or task photo full screen. Started for result with request code 4331.
 * <p>
 * Extras: "fullFilePath" (the photo file; without it the bitmap kept in {@link SessionCache} is
 * shown), "objectId" (the photo record's id, returned on delete) and "managePreview" (true shows
 * the delete button).
 * <p>
 * Deleting only answers the caller, which removes the file and record itself: the result is
 * RESULT_FIRST_USER with "objectId" (-1 when none was given). Leaving without deleting is
 * RESULT_CANCELED.
 */
public class PhotoViewActivity extends ZmActivity {

    private static final String TAG = "PhotoViewActivity";

    private long objectId = -1;

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(PhotoViewActivity.this)
                    .setMessage(R.string.planning_photo_delete_confirm)
                    .setPositiveButton(R.string.planning_photo_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent data = new Intent();
                            data.putExtra("objectId", objectId);
                            setResult(Activity.RESULT_FIRST_USER, data);
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_activity);
        setResult(Activity.RESULT_CANCELED);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.planning_photo_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String fullFilePath = intent.getStringExtra("fullFilePath");
        objectId = intent.getLongExtra("objectId", -1);
        boolean managePreview = intent.getBooleanExtra("managePreview", false);

        Bitmap photo;
        if (!TextUtils.isEmpty(fullFilePath)) {
            // Decoded no taller than the screen, so a camera-sized photo does not exhaust memory.
            int screenHeight = GeneralHelper.getScreenSize(this)[1];
            photo = CommonUtils.loadScaledBitmap(fullFilePath, Math.max(1, screenHeight));
        } else {
            photo = SessionCache.getBitmap();
        }

        if (photo == null) {
            Logger.error(TAG, "No photo to show: " + fullFilePath);
            Toast.makeText(this, R.string.planning_photo_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ImageView photoView = findViewById(R.id.ivPhoto);
        photoView.setImageBitmap(photo);

        Button deleteButton = findViewById(R.id.btnDeletePhoto);
        deleteButton.setVisibility(managePreview ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(deleteClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
