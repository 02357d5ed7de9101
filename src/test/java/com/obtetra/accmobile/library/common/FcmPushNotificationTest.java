package com.obtetra.accmobile.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Push messages turned into notifications while the app is in the background, delivered as the push service does:
 * the MESSAGING_EVENT intent started on the service the manifest declares for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmPushNotificationTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /** Starts the manifest's MESSAGING_EVENT service with the push's data pairs, as the system does. */
    static void deliver(Context app, String data) throws Exception
    {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        if (data != null) intent.putExtra("data", data);
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
    }

    static String payload(String type, String name, String id)
    {
        try
        {
            JSONObject json = new JSONObject().put("type", type).put("timeSent", "2024-03-05T14:07:09.000Z").put("notification_id", id);
            return (name != null ? json.put("name", name) : json).toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static List<Notification> shown(Context app)
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification: the system starts its PendingIntent's activities, which the host runs. */
    static void tap(AppHost host, Notification n)
    {
        host.app().startActivities(shadowOf(n.contentIntent).getSavedIntents());
        host.idle();
    }

    @Test
    public void namedAlarmInBackgroundPostsAlarmNotificationWhoseTapOpensTheDetail() throws Exception
    {
        host.connect();
        host.gateway("alarm alm-door-forced");
        host.waitUntil("alarm in catalog", () -> MainController.getSystemCatalog().getAlarmFromAlarmIdString("alm-door-forced") != null, 20000);

        // In the foreground the message is dropped.
        host.launch();
        deliver(host.app(), payload("alarms", "Front door forced", "alm-door-forced"));
        assertTrue(shown(host.app()).isEmpty());

        // Leaving the app: now it posts the alarm notification on the alarm channel.
        host.leave();
        deliver(host.app(), payload("alarms", "Front door forced", "alm-door-forced"));
        assertEquals(1, shown(host.app()).size());
        Notification n = shown(host.app()).get(0);
        assertEquals("ChannelIdAlarm", n.getChannelId());
        assertEquals("Alarm triggered: Front door forced", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().isEmpty());

        // The tap opens the alarm's detail above the live screen, its parent.
        tap(host, n);
        AlarmListingActivity alarms = host.top(AlarmListingActivity.class);
        assertNotNull(alarms);
        assertTrue(host.has(LiveVideoActivity.class));
        android.app.Fragment detail = alarms.getFragmentManager().findFragmentByTag(AlarmListingActivity.k_alarmDetailFragmentTag);
        assertEquals("alm-door-forced", detail.getArguments().getString("AlarmId"));
        host.waitUntil("alarm state shown", () -> ((TextView) detail.getView().findViewById(R.id.alarm_detail_textview_alarmstate)).length() > 0, 10000);
    }
}
