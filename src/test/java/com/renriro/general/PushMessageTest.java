package com.renriro.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.google.firebase.messaging.RemoteMessage;
import com.renriro.ui.activities.QuizActivity;
import com.renriro.ui.dialogs.ZmDialogActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Push messages: each one makes the app fetch its device communications, and the device messages
 * among them are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Application app;
    private StandInFixture standIn;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture(app).point("deviceCommunicationsURL");
        standIn.signedUp("\"name\":\"Acme\"", "+5511999990000");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void push() {
        Robolectric.setupService(ZmFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("cmd", "refresh").build());
    }

    private void message(String type, String data) throws Exception {
        standIn.seed("communications", "{\"eventType\":\"" + type + "\",\"timestamp\":100,\"jsonData\":" + data + "}");
    }

    @Test
    public void refreshFetchesAndShowsEachKindOfMessage() throws Exception {
        message("device-toast", "{\"name\":\"Hello\"}");
        message("device-dialog", "{\"name\":\"Notice\",\"description\":\"Meeting at 5\"}");
        message("device-webview", "{\"url\":\"http://127.0.0.1/form\"}");
        message("device-notification", "{\"name\":\"Open me\",\"description\":\"News\",\"url\":\"http://127.0.0.1/news\"}");

        push();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(StandInFixture.await(() -> shadowOf(notifications).getNotification(1) != null));
        assertEquals("deviceCommunications", standIn.state("requests").getJSONObject(0).getString("path"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // the latest first
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/form", page.getStringExtra("url"));

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(ZmDialogActivity.class.getName(), dialog.getComponent().getClassName());
        ZmDialogActivity shown = Robolectric.buildActivity(ZmDialogActivity.class, dialog).setup().get();
        assertEquals("Notice", ((TextView) shown.findViewById(R.id.tvDialogName)).getText().toString());
        assertEquals("Meeting at 5", ((TextView) shown.findViewById(R.id.tvDialogDescription)).getText().toString());

        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("tasksAppChannel", notification.getChannelId());
        assertEquals("http://127.0.0.1/news", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void newTokenIsStored() {
        Robolectric.setupService(ZmFirebaseMessagingService.class).onNewToken("tok-1");
        Robolectric.setupService(ZmFirebaseMessagingService.class).onNewToken("");

        assertEquals("tok-1", SettingsFactory.create(app).getValue("gcmRegisterId"));
    }
}
