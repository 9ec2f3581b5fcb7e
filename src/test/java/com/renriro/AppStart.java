package com.renriro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renriro.general.ZmApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, with Robolectric as the host: the Application, then the
 * launcher, following each screen it opens. The server stand-in listens on 127.0.0.1 and the
 * app's URL settings point at it; it holds a company of this edition with an app user on a phone,
 * and the user accepts the terms and signs in with that phone. {@code -Dstart.uri=zworkforce://home}
 * then opens that link. The screen reached is saved as target/start.png; its activity and
 * fragments (and theirs) are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final String PHONE = "+5511987654321";

    @Test
    public void start() throws Exception {
        FromStart start = new FromStart();
        try {
            start.company(PHONE, ",\"zfServiceId\":" + (ZmApplication.isLifecare(start.app) ? 2 : 3), "");
            Activity shown = start.home(PHONE);
            String uri = System.getProperty("start.uri");
            if (uri != null && !uri.isEmpty()) {
                shown = start.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(start.app.getPackageName())).get();
            }
            System.out.println("Activity: " + shown.getClass().getName());
            if (shown instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
                    System.out.println("Fragment: " + f.getClass().getName());
                    for (Fragment child : f.getChildFragmentManager().getFragments()) {
                        System.out.println("  Fragment: " + child.getClass().getName());
                    }
                }
            }
            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            start.stop();
        }
    }
}
