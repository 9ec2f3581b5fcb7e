/*
 * Handles Firebase messaging callbacks: every incoming push message starts a data refresh, and
 * each new non-empty registration token is saved in settings under "gcmRegisterId".
 */
package com.renriro.general;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brarinix.zoemob.api.refresh.RefreshTaskFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.Logger;

public class ZmFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The payload is never read, so any message, whatever its content, starts the same
        // refresh.
        RefreshTaskFactory.create(getApplicationContext()).refresh();
    }

    @Override
    public final void onNewToken(String s) {
        // Null or empty tokens are dropped, so a stored token is never overwritten with a blank
        // one.
        if (TextUtils.isEmpty(s)) {
            return;
        }

        SettingsFactory.create(getApplicationContext()).putValue("gcmRegisterId", s);

        Logger.log(getClass().getName(), "onNewToken() - (ZmFirebaseMessagingService): token received");
    }
}
