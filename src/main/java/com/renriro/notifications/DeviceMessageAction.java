/*
 * Turns an incoming device message into something the user sees, and builds the app's task and
 * waiting-visit notifications. onActivated picks the action from the inherited title field: a
 * toast, a dialog activity, a page in QuizActivity, or a system notification. Each action is
 * posted to the main looper so it runs on the UI thread. All three posting paths call
 * createNotificationChannel first, which makes the shared tasksAppChannel on Android O and later.
 * showTaskNotification posts an ongoing notification for a pending task of an unfinished visit,
 * and showWaitNotification posts one whose tap starts the waiting visit through a service.
 */
package com.renriro.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.renriro.general.ZmApplication;
import com.renriro.general.ZmMainIntentService;
import com.renriro.ui.activities.QuizActivity;
import com.renriro.ui.activities.SplashScreenActivity;
import com.renriro.ui.dialogs.ZmDialogActivity;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.notifications.NotificationData;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

public final class DeviceMessageAction extends NotificationData {
	/**
	 * Used to show toasts, start activities and reach the notification service, so it must be
	 * non-null before onActivated runs.
	 */
	ZmApplication application;

	/**
	 * Creates a new message processor for Device messages.
	 *
	 * @param application
	 * 		the application used to show the message
	 */
	public DeviceMessageAction(ZmApplication application) {
		this.application = application;
	}

	/**
	 * Decide what to do with the message,
	 * based on the information collected on the instance.
	 */
	@Override
	public void onActivated() {

		// The inherited title holds the message type rather than display text; name, description
		// and url carry the content shown.
		String type = this.title;

		if (type == null)
			return;

		// Type matching ignores case, so DEVICE-TOAST also shows a toast, and an unknown type
		// falls through to the warning at the end.
		if (type.equalsIgnoreCase("device-toast")) {

			Logger.debug(getClass().getName(), "toastMessage(): entrou no toast");

			// Posting to the main looper runs the toast on the UI thread, whichever thread called
			// onActivated.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(application.getApplicationContext(), name, Toast.LENGTH_LONG).show();
				}
			});

		} else if (type.equalsIgnoreCase("device-dialog")) {

			Logger.debug(getClass().getName(), "ShowMessageAction: entrou no dialog");

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Intent i = new Intent(application, ZmDialogActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
					// application context rather than an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra(ZmDialogActivity.EXTRA_DESCRIPTION, description);
					i.putExtra(ZmDialogActivity.EXTRA_NAME, name);
					application.startActivity(i);
				}
			});

		} else if (type.equalsIgnoreCase("device-webview")) {

			Logger.debug(getClass().getName(), "webviewMessage(): entrou no webview");

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Intent i = new Intent(application, QuizActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("url", url);
					application.startActivity(i);
				}
			});

		} else if (type.equalsIgnoreCase("device-notification")) {

			Logger.debug(getClass().getName(), "notificationWebMessage(): entrou no notification");

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {

					Context context = application.getApplicationContext();
					NotificationManager notificationManager = (NotificationManager) application
							.getSystemService(Context.NOTIFICATION_SERVICE);

					CharSequence tickerText = application.getString(R.string.app_name);
					long when = System.currentTimeMillis();
					@SuppressWarnings("deprecation")
					Notification notification = new Notification(R.drawable.toolbar_icon, tickerText, when);

					Intent notificationIntent = new Intent(application, QuizActivity.class);
					notificationIntent.putExtra("url", url);
					// Request code 0 with FLAG_UPDATE_CURRENT makes every such notification reuse
					// one PendingIntent, whose url extra is replaced by the newest message's url.
					PendingIntent contentIntent = PendingIntent.getActivity(application, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					// From Android O on, a notification is shown only on a channel that exists.
					createNotificationChannel(application);
					// The description serves as both ticker and title, and the name as the body
					// text.
					NotificationCompat.Builder builder = new NotificationCompat.Builder(application, "tasksAppChannel")
							.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.toolbar_icon)
							.setTicker(description)
							.setWhen(0L)
							.setAutoCancel(true)
							.setContentTitle((CharSequence) description)
							.setContentText(name);

					notification = builder.build();

					// These defaults ask for sound, vibration and lights on older versions; from
					// Android O on, the channel's own settings govern them.
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					// to set up the sound notification
					notification.defaults |= Notification.DEFAULT_SOUND;
					// vibrate notification
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					// The fixed id 1 makes each new device notification replace the one shown
					// before it.
					notificationManager.notify(1, notification);

				}
			});

		} else {
			Logger.warn(getClass().getName(), "Nothing to show for this notification...");
		}
	}

	/**
	 * Below Android O nothing happens, since notification channels do not exist there.
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);

			// An existing channel is left as it is, so the call from every posting path does
			// nothing after the first.
			if (mNotificationManager.getNotificationChannel("tasksAppChannel") != null) {
				return;
			}

			NotificationChannel mNotificationChannel;

			CharSequence nctName = context.getString(R.string.notif_channel_tasks_app_title);
			String nctMessage = context.getString(R.string.notif_channel_tasks_app_desc);
			int importance = NotificationManager.IMPORTANCE_HIGH;

			mNotificationChannel = new NotificationChannel(
					"tasksAppChannel",
					nctName,
					importance
			);

			mNotificationChannel.setDescription(nctMessage);
			mNotificationChannel.enableLights(true);
			mNotificationChannel.setLightColor(Color.argb(255, 253, 106, 2));
			mNotificationChannel.enableVibration(true);
			// VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
			// hidden.
			mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mNotificationChannel.setBypassDnd(true);
			// Values alternate off and on in milliseconds: wait 1000, vibrate 500, pause 1000,
			// vibrate 500, then a final 1000 off.
			mNotificationChannel.setVibrationPattern(new long[]{1000, 500, 1000, 500, 1000});
			mNotificationChannel.setSound(
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.build()
			);

			mNotificationManager.createNotificationChannel(mNotificationChannel);
		}
	}

	public static void showTaskNotification(Context context, Intent intent) {
		// Only the context is checked; intent must be non-null, since its extra is read without a
		// check.
		if (context == null) return;

		DeviceMessageAction.createNotificationChannel(context);
		// A missing taskId extra reads as -1.
		long taskId = intent.getLongExtra("taskId", -1L);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "tasksAppChannel");

		String nTitle = null, nText = null;

		TaskStore taskStore = TaskStoreFactory.create(context);
		Task2 task = taskStore.getTask(taskId);
		// Each early return posts nothing: no task, no planned visit, a visit whose status is f or
		// foff ignoring case, or a task whose status is as.
		if (task == null) return;

		PlannedVisitStore plannedVisitStore = PlannedVisitStoreFactory.create(context);
		Visit plannedVisit = plannedVisitStore.getById(task.getVisitId());
		if (plannedVisit == null) return;

		boolean isCompleted = plannedVisit.getPStatus().equalsIgnoreCase("f") || plannedVisit.getPStatus().equalsIgnoreCase("foff");
		if (isCompleted) {
			return;
		}

		if (task.getStatus().equalsIgnoreCase("as")) {
			return;
		} else {
			nTitle = context.getString(R.string.scheduled_task);
			nText = (task != null) ? task.getTask() : context.getString(R.string.no_title_task);
		}

		Intent taskIntent = new Intent(context, SplashScreenActivity.class);

		// CLEAR_TOP with the launcher category reopens the app through the splash screen, which
		// receives the task's visit id as goToTasksVisit.
		taskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		taskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		taskIntent.putExtra("goToTasksVisit", task.getVisitId());
		// The task id, narrowed to int, is both the PendingIntent request code and the
		// notification id, so each task gets its own intent and reposting replaces its
		// notification. Example: task 42 posts as id 42, and 4294967338 also wraps to 42.
		int requestID = (int) taskId;
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				requestID,
				taskIntent,
				PendingIntent.FLAG_IMMUTABLE
		);

		nBuilder.setContentIntent(pendingIntent);
		nBuilder.setContentTitle((CharSequence) nTitle);
		nBuilder.setContentText(nText);
		nBuilder.setSmallIcon(R.drawable.toolbar_icon);
		// Ongoing and not auto-cancelled, so neither a tap nor a swipe dismisses it; it stays
		// until it is cancelled by its id.
		nBuilder.setOngoing(true);
		nBuilder.setAutoCancel(false);

		Resources res = context.getResources();
		// The launcher bitmap is decoded again on every call.
		Bitmap bmLargeIcon = BitmapFactory.decodeResource(res, R.mipmap.launcher);
		nBuilder.setLargeIcon(bmLargeIcon);

		Notification notification = nBuilder.build();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(requestID, notification);
	}

	/**
	 * The waiting visit's notification, posted under its wait start time as its id; a tap starts
	 * the visit through ZmMainIntentService.
	 */
	public static void showWaitNotification(Context context, Visit visit) {
		DeviceMessageAction.createNotificationChannel(context);

		Intent startIntent = new Intent(context, ZmMainIntentService.class);
		startIntent.setAction("startWaitVisit");
		startIntent.putExtra("zfPlannedWaitVisitId", visit.getRowId());
		// The wait time is also used as the request code and the notification id, and is passed on
		// to the service as plannedWaitVisitNotificationId.
		startIntent.putExtra("plannedWaitVisitNotificationId", visit.getWaitTime());
		// FLAG_UPDATE_CURRENT with a matching request code replaces the extras of an earlier
		// intent, so two visits with equal wait times share one intent carrying the later row id.
		PendingIntent pendingIntent = PendingIntent.getService(context, visit.getWaitTime(), startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "tasksAppChannel")
				.setContentIntent(pendingIntent)
				.setContentTitle(context.getString(R.string.visit_wait))
				.setSmallIcon(R.drawable.toolbar_icon)
				.setAutoCancel(true);

		// Posting under the same wait-time id as an existing notification replaces that
		// notification.
		NotificationManagerCompat.from(context).notify(visit.getWaitTime(), nBuilder.build());
	}
}
