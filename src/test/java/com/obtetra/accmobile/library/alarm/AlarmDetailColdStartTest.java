/*
 * Covers two cold starts of the alarm screen from an intent. The first opens one alarm's detail
 * before the app has connected, then connects. It checks that the alarm arrives by a direct
 * request to srv-south, never through /notifications, and that srv-north stops being asked. The
 * second opens the listing with the not-found flag and expects its error dialog.
 */
package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Server;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 5: a notification's intent opens an alarm's detail in a process with no live screen; the catalog lacks the
 * alarm, so the detail asks the servers for it once they connect. The stand-in reports version 5.3 (no long poll),
 * so the detail's own request is the alarm's only way in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailColdStartTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void notificationOpensTheDetailWhichLoadsTheAlarmFromTheGateway() throws Exception
    {
        // The gateway is running but the app is not connected yet, so the detail opens against a
        // catalog without the alarm.
        host.startGateway(true, null, null);
        host.gateway("version 5.3");
        Intent intent = new Intent(host.app(), AlarmListingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity reads which fragment to show and the alarm id from these two extras.
        intent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmDetailFragmentTag);
        intent.putExtra("AlarmInfoId", "alm-gate-access");
        host.app().startActivity(intent);
        host.idle();
        AlarmListingActivity screen = host.top(AlarmListingActivity.class);
        TextView state = screen.findViewById(R.id.alarm_detail_textview_alarmstate);
        // The empty state text shows the detail is still waiting for its alarm.
        assertEquals("", state.getText().toString());

        host.connect();
        host.waitUntil("the alarm in the detail", () -> "Active".equals(state.getText().toString()), 20000);
        assertEquals("Gate access request", screen.getTitle().toString());
        // No live screen was created on the way to the detail.
        assertNull(LiveVideoActivity.activity);
        List<String> requests = host.gateway("requests 200");
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /server/srv-south/alarm/alm-gate-access?s=")));
        assertFalse(requests.stream().anyMatch(r -> r.startsWith("GET /notifications")));

        // Once the alarm is in, the other server is no longer asked for it (each refusal knocks that server offline).
        long asked = northAsked();
        host.run(11000);
        assertEquals(asked, northAsked());
        // Every server in the catalog ends connected.
        for (Server server : MainController.getSystemCatalog().getServers()) assertEquals(Server.ServerStatus_t.connected, server.getStatus());
    }

    @Test
    public void notificationOfAnUnnamedAlarmOpensTheListSayingItIsNotFound()
    {
        // No gateway is started or connected here, yet the not-found dialog still shows.
        Intent intent = new Intent(host.app(), AlarmListingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmListingFragmentTag);
        intent.putExtra("shouldShowAlarmNotFoundError", true);
        host.app().startActivity(intent);
        host.idle();
        assertTrue(host.top() instanceof AlarmListingActivity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The alarm could not be found.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private long northAsked() throws Exception
    {
        // Counts recorded requests that fetch any alarm from srv-north; comparing two counts shows
        // whether more were made in between.
        return host.gateway("requests 1000").stream().filter(r -> r.startsWith("GET /server/srv-north/alarm/")).count();
    }
}
