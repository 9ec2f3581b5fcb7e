package com.renriro.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.renriro.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The keep-alive service runs in the foreground on its "app_running" channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ZmMainServiceTest {

    @Test
    public void runsInTheForegroundAndItsNotificationOpensTheApp() {
        ZmMainService service = Robolectric.buildService(ZmMainService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("app_running", notification.getChannelId());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
