/*
 * Delivers push messages to the app without launching it, so it stays in the background. Malformed
 * or incomplete messages post nothing. A message without a name posts a generic alarm
 * notification, and tapping it opens the alarm list with a not-found alert.
 */
package com.obtetra.accmobile.library.common;

import static com.obtetra.accmobile.library.common.FcmPushNotificationTest.deliver;
import static com.obtetra.accmobile.library.common.FcmPushNotificationTest.payload;
import static com.obtetra.accmobile.library.common.FcmPushNotificationTest.shown;
import static com.obtetra.accmobile.library.common.FcmPushNotificationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages without a name, and malformed ones, with the app in the background. */
@RunWith(RobolectricTestRunner.class)
public class FcmUnnamedAndMalformedPushTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void unnamedAlarmOpensTheListWithNotFoundAndMalformedMessagesAreDropped() throws Exception
    {
        // Not JSON at all.
        deliver(host.app(), "{not json");
        // Has no notification_id and no name.
        deliver(host.app(), "{\"type\":\"alarms\",\"timeSent\":\"2024-03-05T14:07:09Z\"}");
        // The type differs from alarms only in case, and it is still dropped.
        deliver(host.app(), payload("Alarms", "Front door forced", "alm-door-forced"));
        // An empty notification_id is dropped as well.
        deliver(host.app(), payload("alarms", "Front door forced", ""));
        assertTrue(shown(host.app()).isEmpty());

        // A null name leaves the name key out of the payload, which gives the generic title.
        deliver(host.app(), payload("alarms", null, "alm-hidden"));
        Notification n = shown(host.app()).get(0);
        assertEquals("An alarm was triggered", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ChannelIdAlarm", n.getChannelId());
        // With a gateway set up, the live screen under the list stays as it is.
        host.connect();
        tap(host, n);
        assertNotNull(host.top(AlarmListingActivity.class));
        assertNotNull(host.top().getFragmentManager().findFragmentByTag(AlarmListingActivity.k_alarmListingFragmentTag));
        // For the unnamed alarm, the list fragment is shown and the latest alert carries the
        // not-found text.
        assertEquals(host.app().getString(R.string.AlarmNotFound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
