package com.renriro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.renriro.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.StandInServer;

/**
 * Starts the app as Android does, with Robolectric as the host: the Application, then the
 * launcher, following each screen it opens. The server stand-in listens on 127.0.0.1 and the
 * app's URL settings point at it. {@code -Dstart.uri=zworkforce://home} starts with that link.
 * The screen reached is saved as target/start.png; its activity and fragments are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final String[] URL_KEYS = {"zfDeviceSignupURL", "zfCompaniesURL", "zfCheckInOutURL",
            "zfPlannedVisitsURL", "zfAccomplishedVisitsURL", "zfAccomplishedPagURL", "zfCustomerPagURL",
            "zfTokenLoginURL", "zfQuizAnswersURL", "zfVisitsOverviewURL", "zfListsURL", "zfDistanceMatrixURL", "zfDirectionsURL",
            "workforceNewCompanyURL", "lifecareNewCompanyURL", "devicesURL", "appVersionURL", "appUsersURL",
            "appUserInviteURL", "alertsV2URL", "statisticsURL", "readingsURL", "imagesURL", "deviceInfoURL",
            "deviceCommunicationsURL", "s3EndpointURL"};

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(8765).start();
        try {
            SettingsStore settings = SettingsFactory.create(RuntimeEnvironment.getApplication());
            for (String key : URL_KEYS) {
                settings.putValue(key, server.url(key.equals("s3EndpointURL") ? "" : key.replace("URL", "")));
            }
            String uri = System.getProperty("start.uri");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
            if (uri == null || uri.isEmpty()) {
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
            }
            Activity shown = null;
            for (int i = 0; intent != null && i < 10; i++) {
                String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
                Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(screen, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            System.out.println("Activity: " + shown.getClass().getName());
            if (shown instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
                    System.out.println("Fragment: " + f.getClass().getName());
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
            server.stop();
        }
    }
}
