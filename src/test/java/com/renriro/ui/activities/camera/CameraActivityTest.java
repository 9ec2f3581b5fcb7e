package com.renriro.ui.activities.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renriro.general.DiskUtil;
import com.zlifecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void takingAPictureReturnsTheSavedFile() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);

        // As QuizActivity and TaskActivity start it for request code 10056.
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("filePath", DiskUtil.getImageDir("images/", "7", context));
        intent.putExtra("deviceId", "42");
        intent.putExtra("s3Key", "7/images");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.ibTakePicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String fullFilePath = shadow.getResultIntent().getStringExtra("fullFilePath");
        assertTrue(new File(fullFilePath).isFile());
        assertTrue(shadow.getResultIntent().getStringExtra("s3Key").startsWith("7/images/"));
    }
}
