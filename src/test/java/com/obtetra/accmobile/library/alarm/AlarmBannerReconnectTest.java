/*
 * Checks that a reconnect raises no banner. The app connects, loads the gateway's three alarms and
 * opens the live screen. The gateway then drops its sessions, so the app logs in again and polls
 * with a new session. For the next 4000 ms the banner's text must stay empty, and its queue must
 * end empty.
 */
package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.webservice.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4's rule: only a new activation is announced; alarms delivered again unchanged after a reconnect raise no banner. */
@RunWith(RobolectricTestRunner.class)
public class AlarmBannerReconnectTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void unchangedAlarmsAfterAReconnectRaiseNoBanner() throws Exception
    {
        Gateway gateway = host.connect();
        // All three alarms are in the catalog before launch, so the ones delivered again later are
        // alarms the app already holds.
        host.waitUntil("the gateway's alarms", () -> MainController.getSystemCatalog().getAlarms().size() == 3, 20000);
        host.launch();
        TextView text = host.top(LiveVideoActivity.class).findViewById(R.id.notification_banner).findViewById(R.id.textView1);

        String oldSession = gateway.getSessionId();
        host.gateway("sessions drop");
        // Both conditions are needed: a new session id alone does not show that the poll which
        // repeats the alarms has been made.
        host.waitUntil("a poll with a new session", () -> gateway.getSessionId() != null && !gateway.getSessionId().equals(oldSession)
                && requested("GET /notifications?s=" + gateway.getSessionId()), 40000);
        // This loop runs on wall-clock time and steps the host 100 at a time, checking after each
        // step, so a banner that shows and clears again within the window is still caught.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; )
        {
            host.run(100);
            assertEquals("", text.getText().toString());
        }
        assertTrue(NotificationBannerManager.getInstance().isNotificationQueueEmpty());
    }

    private boolean requested(String prefix)
    {
        try
        {
            // Matches by prefix because the session id is followed by further query text.
            return host.gateway("requests 100").stream().anyMatch(r -> r.startsWith(prefix));
        }
        catch (Exception e)
        {
            // Rethrown unchecked, so callers such as the waitUntil condition need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
