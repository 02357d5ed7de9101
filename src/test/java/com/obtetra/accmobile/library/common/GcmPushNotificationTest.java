/*
 * Exercises the legacy push path with three deliveries. receive broadcasts each message, starts
 * the service the receiver queued and waits for the wake lock to drop; the test then inspects the
 * posted notifications. Notifications are looked up by the hash of their notification_id. Each
 * tap's intent stack is checked: the live screen comes first, then the alarm list, with either the
 * detail fragment and the alarm id, or the list fragment with the not-found flag.
 */
package com.obtetra.accmobile.library.common;

import static com.obtetra.accmobile.library.common.FcmPushNotificationTest.payload;
import static com.obtetra.accmobile.library.common.FcmPushNotificationTest.shown;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The legacy push path: the RECEIVE broadcast reaches the manifest's receiver, which hands it to GcmIntentService
 * under a wake lock; the service posts the alarm notifications and releases the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmPushNotificationTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /** Broadcasts the push as the system does and runs the service the receiver started, until it releases the lock. */
    private void receive(String data) throws Exception
    {
        // The category is the app's package name and the message goes in the data extra, as the
        // system sends it.
        host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app().getPackageName()).putExtra("data", data));
        host.idle();
        // The receiver's work shows up as a started-service intent, which is taken here so the
        // service can be built and run.
        Intent started = shadowOf(host.app()).getNextStartedService();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The lock is already held before the service runs, so the receiver took it.
        assertTrue(lock.isHeld());
        // The service is built from the class the intent names and started once; it is not
        // destroyed, and the wait below lets it release the lock.
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
        host.waitUntil("wake lock released", () -> !lock.isHeld(), 10000);
    }

    private static Notification posted(android.content.Context app, String notificationId)
    {
        // Looks the notification up by notificationId.hashCode(), so each alarm id has its own
        // slot.
        Notification n = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(notificationId.hashCode());
        assertNotNull(n);
        return n;
    }

    @Test
    public void receivedAlarmPushesPostTheAlarmNotificationsAndReleaseTheWakeLock() throws Exception
    {
        receive(payload("alarms", "Gate access request", "alm-gate-access"));
        assertEquals(1, shown(host.app()).size());
        Notification named = posted(host.app(), "alm-gate-access");
        assertEquals("Alarm triggered: Gate access request", named.extras.getString(Notification.EXTRA_TITLE));
        Intent[] stack = shadowOf(named.contentIntent).getSavedIntents();
        assertEquals(LiveVideoActivity.class.getName(), stack[0].getComponent().getClassName());
        // The second intent targets the list screen and asks for the detail fragment of this
        // alarm.
        assertEquals(AlarmListingActivity.k_alarmDetailFragmentTag, stack[1].getStringExtra(AlarmListingActivity.k_shouldLaunchFragmentType));
        assertEquals("alm-gate-access", stack[1].getStringExtra("AlarmInfoId"));

        receive(payload("alarms", null, "alm-hidden"));
        Notification unnamed = posted(host.app(), "alm-hidden");
        assertEquals("An alarm was triggered", unnamed.extras.getString(Notification.EXTRA_TITLE));
        stack = shadowOf(unnamed.contentIntent).getSavedIntents();
        assertEquals(AlarmListingActivity.k_alarmListingFragmentTag, stack[1].getStringExtra(AlarmListingActivity.k_shouldLaunchFragmentType));
        // An unnamed alarm opens the list fragment with the not-found flag set.
        assertTrue(stack[1].getBooleanExtra(AlarmListingActivity.k_shouldShowAlarmNoFoundError, false));

        // An unknown type is dropped and the lock still released.
        receive(payload("Alarms", "Gate access request", "alm-gate-access-2"));
        // Still two: the third push, typed Alarms, posted nothing, yet receive got past the wake
        // lock wait.
        assertEquals(2, shown(host.app()).size());
    }
}
