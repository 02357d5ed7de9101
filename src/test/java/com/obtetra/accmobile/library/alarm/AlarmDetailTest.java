/*
 * Walks one alarm's detail from Live back through its two activations and forward again, opens
 * recorded playback from a thumbnail, and checks the detail closes when the alarm is removed. It
 * also checks that re-announcing the shown alarm as added registers no extra change receiver.
 * openList and openDetail are shared with the other alarm tests: openList connects, waits for
 * three alarms, launches and opens the Alarms menu, and openDetail then taps a group's row.
 * receivers counts registrations by reading LocalBroadcastManager's private action map.
 */
package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.video.RecordedVideoActivity;
import com.obtetra.accmobile.library.webservice.AlarmInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 3, the detail's views: live thumbnails, then the arrows step back through the activations (newest first) with
 * recorded thumbnails at each; a device opens recorded playback at the activation; the detail closes when the alarm
 * is removed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmDetailTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void arrowsStepThroughActivationsAndADeviceOpensPlaybackThere() throws Exception
    {
        AlarmListingActivity screen = openDetail(host, 1);
        assertEquals("Front door forced", screen.getTitle().toString());
        // the catalog listing the shown alarm as added again leaves it one row, and one change receiver in each listener
        String changed = SystemCatalog.k_intentAlarmInfoChanged + ".alm-door-forced";
        int receivers = receivers(changed);
        // The list-changed broadcast names the shown alarm's gid as added, as if the catalog had
        // just received it.
        Intent added = new Intent(SystemCatalog.k_intentAlarmInfoListChanged);
        added.putParcelableArrayListExtra(SystemCatalog.k_intentInfoListAddedKey,
                new ArrayList<>(List.of(MainController.getSystemCatalog().getAlarmFromAlarmIdString("alm-door-forced").getGid())));
        MainController.getInstance().getLocalBroadcastManager().sendBroadcast(added);
        host.idle();
        // An unchanged count means the detail did not register a second receiver for its alarm.
        assertEquals(receivers, receivers(changed));
        assertEquals(3, screen.getAlarms().size());
        TextView time = screen.findViewById(R.id.alarm_activation_time);
        View left = screen.findViewById(R.id.alarm_detail_button_navigate_left);
        View right = screen.findViewById(R.id.alarm_detail_button_navigate_right);
        GridView grid = screen.findViewById(R.id.alarm_detail_gridview);
        // The detail starts at Live. Left is shown because older activations exist, and right is
        // hidden because nothing is newer than live.
        assertEquals("Live", time.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        host.waitUntil("the live thumbnail", () -> shown(grid), 20000);

        AlarmInfo alarm = MainController.getSystemCatalog().getAlarmFromAlarmIdString("alm-door-forced");
        DateTime newest = alarm.getActivations().get(0), older = alarm.getActivations().get(1);
        // Index 0 is the newest activation and index 1 the one before it.
        assertTrue(newest.isAfter(older));
        left.performClick();
        assertEquals(local(newest), time.getText().toString());
        // The recorded thumbnail is fetched with a time parameter equal to the newest activation
        // in ISO form; contains is used because that parameter sits inside the query.
        host.waitUntil("the recorded thumbnail", () -> shown(grid) && requested("&time=" + ISODateTimeFormat.dateTime().print(newest)), 20000);
        left.performClick();
        assertEquals(local(older), time.getText().toString());
        // At the older of the two activations the left arrow hides.
        assertEquals(View.INVISIBLE, left.getVisibility());
        right.performClick();
        assertEquals(local(newest), time.getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.idle();
        RecordedVideoActivity playback = host.top(RecordedVideoActivity.class);
        assertEquals("Front door forced", playback.getTitle().toString());
        // Playback starts at the activation the detail was showing, stored in the settings as a
        // Date.
        assertEquals(newest.toDate(), MainController.getSettings().getRecordedVideoDateTime());
        host.back();

        right.performClick();
        assertEquals("Live", time.getText().toString());
        host.gateway("alarm alm-door-forced remove");
        // Removing the alarm at the gateway takes the detail fragment away and shows the list
        // again.
        host.waitUntil("the detail closed", () -> screen.getFragmentManager().findFragmentByTag(AlarmListingActivity.k_alarmDetailFragmentTag) == null, 20000);
        assertTrue(screen.findViewById(R.id.alarm_listview).isShown());
    }

    /** How many receivers the app's local broadcasts have for the action. */
    private static int receivers(String action)
    {
        // mActions maps each action to its receiver records; the action must have at least one,
        // because get returns null otherwise.
        Map<String, List<?>> actions = ReflectionHelpers.getField(MainController.getInstance().getLocalBroadcastManager(), "mActions");
        return actions.get(action).size();
    }

    /** The app connected and launched, with the gateway's alarms, and its Alarms menu opened. */
    static AlarmListingActivity openList(AppHost host) throws Exception
    {
        host.connect();
        host.waitUntil("the gateway's alarms", () -> MainController.getSystemCatalog().getAlarms().size() == 3, 20000);
        host.launch();
        // Clicks the live screen's Alarms menu item through Robolectric's shadow of the activity.
        shadowOf(host.top(LiveVideoActivity.class)).clickMenuItem(R.id.alarms);
        host.idle();
        return host.top(AlarmListingActivity.class);
    }

    /** The alarm list opened (openList) and the alarm row of the given group tapped. */
    static AlarmListingActivity openDetail(AppHost host, int group) throws Exception
    {
        AlarmListingActivity screen = openList(host);
        ExpandableListView list = screen.findViewById(R.id.alarm_listview);
        // Groups are turned into flat positions because expanded groups put child rows between
        // group rows; the group index also goes in as the row id.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(position), position, group);
        host.idle();
        return screen;
    }

    private boolean requested(String part)
    {
        try
        {
            // Uses contains because the part searched for may sit anywhere in the request line.
            return host.gateway("requests 100").stream().anyMatch(r -> r.contains(part));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static boolean shown(GridView grid)
    {
        // A thumbnail counts as shown once the first cell's ImageView holds a BitmapDrawable.
        return grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
    }

    private static String local(DateTime time)
    {
        // Formats in the default time zone with Joda's medium date-time style, the form the
        // activation label is compared against.
        return DateTimeFormat.mediumDateTime().print(time.toDateTime(DateTimeZone.getDefault()));
    }
}
