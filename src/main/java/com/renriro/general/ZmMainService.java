/*
 * Long-running service. On Android O and later it creates the "app_running" channel and moves
 * itself to the foreground with a notification that opens SplashScreenActivity; below O it runs
 * without a notification. It keeps the application context in a static field once created.
 * onStartCommand returns START_STICKY, so the system recreates the service after killing it and
 * may call onStartCommand again with a null intent.
 */
package com.renriro.general;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.renriro.ui.activities.SplashScreenActivity;
import com.zlifecare.R;

public class ZmMainService extends Service {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("app_running", this.getString(R.string.app_running), NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
            // With both flags an existing splash instance on top of the task is reused instead of
            // a new one being stacked.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, "app_running")
                    .setSmallIcon(R.drawable.toolbar_icon)
                    .setContentTitle((CharSequence) this.getString(R.string.app_running))
                    .setContentText(this.getString(R.string.app_running_desc))
                    .setContentIntent(pendingIntent).build();

            // startForeground needs a non-zero id; 1 ties this notification to the service until
            // it stops.
            startForeground(1, notification);
        }

        // The application context, not the service itself, is kept in the static field, so the
        // field does not hold the service instance.
        appContext = this.getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding returns a bare Binder that exposes no methods.
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
