/*
 * Turns FCM data messages into system notifications, but only while the app is in the background.
 * onMessageReceived unpacks the payload, reads its type, sent time, optional entity name and
 * notification id, and for the alarms type builds one of two notifications: a named one whose tap
 * opens that alarm's detail, or an anonymous one whose tap opens the alarm list with an error
 * flag. Both reach showNotification, which posts through the system NotificationManager on the
 * shared alarm channel.
 */
package com.obtetra.accmobile.library.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.obtetra.accmobile.library.ACCApplication;
import com.obtetra.accmobile.library.ACCMobileActivity;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.webservice.Network;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessagingService extends FirebaseMessagingService {
    /**
     * Channel id given to both notification builders.
     */
    public static final String channel_id_alarm = "ChannelIdAlarm";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        if (ACCApplication.isApplicationInForeground()) {
            return;     //Drop all the messages when app is foreground
        }

        try {
            // The payload is nested: the data map holds a JSON string under "data", which is
            // parsed a second time for the fields below.
            JSONObject messageDataObj = new JSONObject(data);
            String jsonMessage = messageDataObj.getString("data");
            JSONObject pushMessageObj = new JSONObject(jsonMessage);
            // valueOf throws IllegalArgumentException for an unknown type name; the catch below
            // absorbs it, so that message is dropped.
            Network.NotificationTypes_t notificationType = Network.NotificationTypes_t.valueOf(pushMessageObj.getString("type"));
            String timeSent = pushMessageObj.getString("timeSent");
            // Only the name is optional; optString gives an empty string when it is absent, which
            // selects the anonymous notification below.
            String entityName = pushMessageObj.optString("name");
            String notificationId = pushMessageObj.getString("notification_id");

            if (TextUtils.isEmpty(notificationId)) {        //If there is no notification id, drop this message
                return;
            }

            if (ACCApplication.getInstance() == null) {
                return;
            }

            Notification notification;

            // Only alarms reach showNotification; every other type returns with nothing shown.
            switch (notificationType) {
                case alarms:
                    if (TextUtils.isEmpty(entityName))      //Entity name is restricted
                    {
                        // Without a name the title is a fixed string and the body is only the sent
                        // time.
                        String title = ACCApplication.getInstance().getResources().getString(R.string.UnknowAlarmTriggered);
                        String body = Utility.mediumTimeFromTimeStamp(timeSent);
                        notification = buildAnonymousNotification(title, body,
                                notificationType);
                    } else {
                        notification = buildAlarmNotification(notificationId, entityName, timeSent);
                    }

                    break;
                default:
                    return;
            }

            // The hash of the string id becomes the system id, so a later message with the same
            // notification id replaces the earlier notification instead of adding another.
            showNotification(notification, notificationId.hashCode());
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showNotification(Notification notification, int notificationId) {
        // The builders return null when the application instance is gone; then nothing is posted.
        if (notification != null) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId /* ID of notification */,
                    notification);
        }

    }

    /**
     * Titles the notification with the AlarmTriggered text filled in with the entity name; unlike
     * the anonymous form it turns on default sound, vibration and lights, and a tap opens the
     * alarm detail.
     */
    private Notification buildAlarmNotification(String notificationId, String entityName, String timeSent) {
        Context context = ACCApplication.getInstance();

        if (ACCApplication.getInstance() == null) {
            return null;
        }

        String alarmTriggered = String.format(context.getResources().getString(R.string.AlarmTriggered), entityName);
        String time = Utility.mediumTimeFromTimeStamp(timeSent);
        return new NotificationCompat.Builder(context, channel_id_alarm)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(alarmTriggered)
                        .setContentText(time)
                        .setAutoCancel(true)
                        .setTicker(alarmTriggered)
                        .setContentIntent(configureActivityBackStack(context, notificationId))
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .build();
    }

    private PendingIntent configureActivityBackStack(Context context, String notificationId) {
        Intent intent = new Intent(context, AlarmListingActivity.class);
        // The extras select the detail fragment and pass the notification id as the alarm to show.
        intent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmDetailFragmentTag);
        intent.putExtra("AlarmInfoId", notificationId);
        // Without it, a second pending intent with request code 0 would match the first, and
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier alarm still in the tray.
        intent.setAction(Long.toString(System.currentTimeMillis()));        //To ensure that all pending intents have unique intent filters

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the activity's declared parent chain so Back from the opened screen leads through
        // its parents.
        stackBuilder.addParentStack(AlarmListingActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        return pendingIntent;
    }

    private Notification buildAnonymousNotification(String title, String content,
                                                    Network.NotificationTypes_t notificationType) {
        ACCApplication acc = ACCApplication.getInstance();

        if (ACCApplication.getInstance() == null) {
            return null;
        }

        PendingIntent pendingIntent = configureAnonymousPendingIntent(acc, notificationType);

        return new NotificationCompat.Builder(acc, channel_id_alarm)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setTicker(content)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Alarms open the listing fragment with a flag to show an alarm-not-found error, built like
     * the detail intent; any other type opens ACCMobileActivity directly, without a back stack or
     * unique action.
     */
    private PendingIntent configureAnonymousPendingIntent(
            Context context, Network.NotificationTypes_t notificationType) {
        PendingIntent pendingIntent;
        Intent intent;
        switch (notificationType) {
            case alarms:
                intent = new Intent(context, AlarmListingActivity.class);
                intent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmListingFragmentTag);
                intent.putExtra("shouldShowAlarmNotFoundError", true);
                intent.setAction(Long.toString(System.currentTimeMillis()));        //To ensure that all pending intents have unique intent filters

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(AlarmListingActivity.class);
                stackBuilder.addNextIntent(intent);
                pendingIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                break;
            default:
                intent = new Intent(context, ACCMobileActivity.class);
                pendingIntent = PendingIntent.getActivity(context, 0 , intent, 0);
        }

        return pendingIntent;
    }
}
