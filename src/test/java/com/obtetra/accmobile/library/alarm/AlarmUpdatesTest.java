/*
 * Follows the long poll through three phases: the initial load and the changes it delivers, a
 * dropped session, and a stop and restart of the notification service timer. One receiver,
 * registered for one alarm, one camera and the alarm list, records each broadcast heard so the
 * test can count them. polled looks for the exact poll request a session makes, and camera finds a
 * catalog camera by its base id.
 */
package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.webservice.AlarmInfoState;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the long poll of /notifications keeps the catalog's alarms and cameras current, announces changes, recovers from a failed poll and from a stop and start of its service. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUpdatesTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void longPollBringsAlarmsAndChangesAndIsRetriedAfterAFailure() throws Exception
    {
        Gateway gateway = host.connect();
        SystemCatalog catalog = MainController.getSystemCatalog();
        host.waitUntil("the gateway's alarms", () -> catalog.getAlarms().size() == 3, 20000);
        assertEquals(AlarmInfoState.acknowledged, catalog.getAlarmFromAlarmIdString("alm-lobby-motion").getState());
        // The first poll must use the current session and a to value of 10000, and ask for alarms,
        // servers, cameras and saved views.
        assertTrue(host.gateway("requests 100").contains("GET /notifications?s=" + gateway.getSessionId() + "&to=10000&include=alarms,servers,cameras,savedviews"));

        List<String> heard = new ArrayList<>();
        // Records actions in arrival order, so repeated broadcasts can be counted.
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getAction());
            }
        };
        LocalBroadcastManager lbm = MainController.getInstance().getLocalBroadcastManager();
        lbm.registerReceiver(receiver, new IntentFilter(SystemCatalog.k_intentAlarmInfoChanged + ".alm-lobby-motion"));
        lbm.registerReceiver(receiver, new IntentFilter(SystemCatalog.k_intentCameraInfoChanged + ".cam-front-door"));
        lbm.registerReceiver(receiver, new IntentFilter(SystemCatalog.k_intentAlarmInfoListChanged));
        // The held poll answers with the camera; the next poll waits for the main looper, so both servers' alarms come in one answer.
        host.gateway("camera cam-front-door away");
        // This is a real-time pause, so the camera change is answered before the two alarms are
        // raised.
        Thread.sleep(2000);
        host.gateway("alarm alm-lobby-motion");
        host.gateway("alarm alm-gate-access");
        host.waitUntil("the new activation", () -> catalog.getAlarmFromAlarmIdString("alm-lobby-motion").getState() == AlarmInfoState.active, 20000);
        // The new activation joins the one loaded at start, giving two.
        assertEquals(2, catalog.getAlarmFromAlarmIdString("alm-lobby-motion").getActivations().size());
        host.waitUntil("the camera gone inactive", () -> !camera("cam-front-door").isActive(), 20000);
        host.waitUntil("the other server's activation", () -> catalog.getAlarmFromAlarmIdString("alm-gate-access").getActivations().size() == 2, 20000);
        // Exactly one change broadcast is heard for the lobby alarm, even though both its state
        // and its activations changed.
        assertEquals(1, Collections.frequency(heard, SystemCatalog.k_intentAlarmInfoChanged + ".alm-lobby-motion"));
        assertTrue(heard.contains(SystemCatalog.k_intentCameraInfoChanged + ".cam-front-door"));
        // The alarms stayed the same three, so no list change is announced.
        assertFalse(heard.contains(SystemCatalog.k_intentAlarmInfoListChanged));

        // The gateway forgets its sessions: the held poll fails, the app logs in again and polls on with the new session.
        String oldSession = gateway.getSessionId();
        host.gateway("sessions drop");
        // A new session id alone does not show the poll was renewed, so a poll carrying that id
        // must also be recorded.
        host.waitUntil("a poll with a new session", () -> gateway.getSessionId() != null && !gateway.getSessionId().equals(oldSession)
                && polled(gateway.getSessionId()), 40000);
        host.gateway("alarm alm-door-forced");
        // Front door forced was loaded with two activations, so one more makes three.
        host.waitUntil("the activation after the failure", () -> catalog.getAlarmFromAlarmIdString("alm-door-forced").getActivations().size() == 3, 20000);

        // The service stopped: the held poll still brings its alarm but is not renewed; started again, it polls on.
        MainController.getNotificationManager().stopServiceTimer();
        host.gateway("alarm alm-door-forced");
        host.waitUntil("the activation the held poll brings", () -> catalog.getAlarmFromAlarmIdString("alm-door-forced").getActivations().size() == 4, 20000);
        // Each later raise adds one activation, so reaching five shows polling resumed after the
        // restart.
        MainController.getNotificationManager().startServiceTimer();
        host.gateway("alarm alm-door-forced");
        host.waitUntil("the activation after the restart", () -> catalog.getAlarmFromAlarmIdString("alm-door-forced").getActivations().size() == 5, 20000);
    }

    private boolean polled(String session)
    {
        try
        {
            // Checks for an exact match on the whole request line, not a prefix.
            return host.gateway("requests 100").contains("GET /notifications?s=" + session + "&to=10000&include=alarms,servers,cameras,savedviews");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Camera camera(String id)
    {
        // Compares base id strings and returns null when the camera is not in the catalog, so
        // callers need it present.
        for (Camera c : MainController.getSystemCatalog().getCameras()) if (c.getGid().getBaseIdString().equals(id)) return c;
        return null;
    }
}
