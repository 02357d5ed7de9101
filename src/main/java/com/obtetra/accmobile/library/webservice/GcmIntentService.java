package com.obtetra.accmobile.library.webservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.obtetra.accmobile.library.ACCApplication;
import com.obtetra.accmobile.library.ACCMobileActivity;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.common.Utility;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver and posts alarm notifications; each path
 * that runs to the end releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("GcmIntentService", "GCM intent handled!");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty Bundle skips all parsing and goes straight to releasing the wake lock.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize. *
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Send errors are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// Deleted-message notices are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				/*
				 * Payload schema: {"type":"alarms","name":"VMD Open",
				 * "timeSent": "2015-05-15T13:46:19", "notification_id":"354e017f-1b0f-4d81-a932-c4b998cc471c"}
				 */
				String payloadString = extras.getString("data");
				try {
					JSONObject json = new JSONObject(payloadString);
					// valueOf accepts only exact constant names, case included; any other "type"
					// throws IllegalArgumentException, which drops the message like a JSON error.
					Network.NotificationTypes_t notificationType = Network.NotificationTypes_t.valueOf(json.getString("type"));
					String timeStamp = json.getString("timeSent");
					// optString yields "" for a missing name, which routes the message to the
					// anonymous notification.
					String name = json.optString("name");
					// getString throws JSONException when a key is absent, so "type", "timeSent"
					// and "notification_id" are required; a missing one ends handling in the catch
					// below.
					String notificationId = json.getString("notification_id");

					if (notificationId != null && !notificationId.isEmpty()) {
						if (ACCApplication.getInstance() == null)
							return;

						switch (notificationType) {
							case alarms:
								Notification notification;
								if (name.equals("") || name == null) {
									final Context context = ACCApplication.getInstance();
									final String anonymousString = context.getResources().getString(R.string.UnknowAlarmTriggered);
									final String description = Utility.mediumTimeFromTimeStamp(timeStamp);

									notification = buildAnonymousNotification(anonymousString, description, notificationType);
								} else {
									notification = buildAlarmNotification(notificationId, name, timeStamp);
								}
								// Create, configure and fire alarm notification
								showNotification(notification, notificationId.hashCode());
								break;
							default:
								break;
						}
					}
				} catch(JSONException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * A null notification is dropped silently, which is what both builders return when no
	 * application instance exists.
	 */
	private void showNotification(Notification notification, int notificationId) {
		if (notification != null) {
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(notificationId, notification);
		}
	}

	private Notification buildAlarmNotification(String notificationId, String alarmName, String timeStamp) {
		final Context context = ACCApplication.getInstance();

		if (ACCApplication.getInstance() == null)
			return null;

		// The alarm name is substituted into the localized AlarmTriggered format string.
		final String title = String.format(context.getResources().getString(R.string.AlarmTriggered), alarmName);

		final String description = Utility.mediumTimeFromTimeStamp(timeStamp);

		// Named alarms get default lights, vibration and sound; the anonymous notification sets no
		// defaults.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(description)
				.setAutoCancel(true)
				.setTicker(title) // Just in case user is away where she cannot observe the full text.
				.setContentIntent(configureActivityBackStack(context, notificationId))
				.setPriority(Notification.PRIORITY_DEFAULT);

		return builder.build();
	}

	/**
	 * Configures the PendingIntent so that the Notification, when clicked, will take
	 * the user to the details of the given alarm.
	 * @param context context used to build the intents
	 * @param notificationId id of the alarm to show
	 * @return the PendingIntent for the notification
	 */
	private PendingIntent configureActivityBackStack(Context context, String notificationId) {
		// Link to alarm details activity for the given notification.
		Intent resultIntent = new Intent(context, AlarmListingActivity.class);
		resultIntent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmDetailFragmentTag);
		resultIntent.putExtra("AlarmInfoId", notificationId);

		// Unique action so NotificationManager doesn't reuse a previous pendingIntent with outdated extras.
		resultIntent.setAction(Long.toString(System.currentTimeMillis()));

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The parent activity is needed by Android to know where to take the user back.
		// Notes: right now all our activities in notifications will put the user back to the AlarmListingActivity. So we can hard code the parent activity.
		stackBuilder.addParentStack(AlarmListingActivity.class);

		stackBuilder.addNextIntent(resultIntent);

		// Request code 0 is shared by every alarm, so the unique action set above is what keeps
		// each PendingIntent and its extras separate.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);

		return resultPendingIntent;
	}

	private Notification buildAnonymousNotification(String title, String description, Network.NotificationTypes_t notificationType) {
		final Context context = ACCApplication.getInstance();

		if (ACCApplication.getInstance() == null)
			return null;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(description)
				.setAutoCancel(true)
				.setTicker(description) // Just in case user is away where she cannot observe the full text.
				.setContentIntent(configureAnonymousPendingIntent(context, notificationType))
				.setPriority(Notification.PRIORITY_DEFAULT);

		return builder.build();
	}

	private PendingIntent configureAnonymousPendingIntent(Context context, Network.NotificationTypes_t notificationType) {
		Intent resultIntent;
		TaskStackBuilder stackBuilder;
		PendingIntent resultPendingIntent;

		switch(notificationType) {
			case alarms:
				// Link to alarm not found error activity
				resultIntent = new Intent(context, AlarmListingActivity.class);
				// Opens the alarm list and asks it to show the alarm-not-found error, since no
				// specific alarm can be linked.
				resultIntent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmListingFragmentTag);
				resultIntent.putExtra("shouldShowAlarmNotFoundError", true);

				// Unique action so NotificationManager doesn't reuse a previous pendingIntent with outdated extras.
				resultIntent.setAction(Long.toString(System.currentTimeMillis()));

				stackBuilder = TaskStackBuilder.create(context);
				// The parent activity is needed by Android to know where to take the user back.
				// Notes: right now all our activities in notifications will put the user back to the AlarmListingActivity. So we can hard code the parent activity.
				stackBuilder.addParentStack(AlarmListingActivity.class);

				stackBuilder.addNextIntent(resultIntent);

				// Request code 0 is shared here too; only the per-call action keeps these intents
				// apart.
				resultPendingIntent =
						stackBuilder.getPendingIntent(
								0,
								PendingIntent.FLAG_UPDATE_CURRENT
						);

				break;
			default:
				// Any other type just launches ACCMobileActivity with no extras or back stack.
				resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, ACCMobileActivity.class), 0);
				break;
		}

		return resultPendingIntent;
	}
}
