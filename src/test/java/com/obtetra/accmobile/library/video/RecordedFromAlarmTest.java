/*
 * Goes from the live grid to the alarms list, opens the door-forced alarm, presses the detail's
 * left navigation button and opens the first device. It then checks that recorded playback opens
 * at the alarm's first activation time. The playback screen must show the front-door camera and
 * use the alarm's name as its title. Its menu must hold one item and no Done, and that menu must
 * lead to the calendar.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.webservice.AlarmInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Recorded playback opened from an alarm's device at one of its activation times. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordedFromAlarmTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void alarmPlaybackOpensAtTheActivationWithTheAlarmsTitleAndMenu() throws Exception
    {
        host.connect();
        host.launch();
        host.waitUntil("live grid", () -> host.top() instanceof LiveVideoActivity, 10000);
        RecordedPtzStart.select(host, host.top(), R.id.alarms);
        AlarmListingActivity alarms = host.top(AlarmListingActivity.class);
        // All three alarms must be loaded before the door alarm's index in the list is used.
        host.waitUntil("alarms listed", () -> alarms.getAlarms().size() == 3, 20000);
        AlarmInfo door = MainController.getSystemCatalog().getAlarmFromAlarmIdString("alm-door-forced");
        ExpandableListView list = alarms.findViewById(R.id.alarm_listview);
        // Flat positions are turned into packed ones to find the group row at the door alarm's
        // index. getChildAt indexes only visible rows, so the first visible position is
        // subtracted.
        for (int pos = 0; pos < list.getCount(); pos++)
        {
            long packed = list.getExpandableListPosition(pos);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP
                    && ExpandableListView.getPackedPositionGroup(packed) == alarms.getAlarms().indexOf(door))
                list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        }
        host.idle();
        alarms.findViewById(R.id.alarm_detail_button_navigate_left).performClick();
        host.idle();
        GridView devices = alarms.findViewById(R.id.alarm_detail_gridview);
        // A null view at position 0 picks the first device in the grid.
        devices.performItemClick(null, 0, 0);
        host.idle();

        RecordedVideoActivity rec = host.top(RecordedVideoActivity.class);
        long activation = door.getActivations().get(0).getMillis();
        // The timestamp is read only after its progress view is GONE.
        host.waitUntil("frame at the activation", () -> rec.findViewById(R.id.recTimestampProgress).getVisibility() == View.GONE, 20000);
        // The expected text is the activation formatted as two-digit year, month and day, two
        // spaces, then time with milliseconds.
        assertEquals(new SimpleDateFormat("yy-MM-dd  HH:mm:ss.SSS").format(new Date(activation)), ((TextView) rec.findViewById(R.id.recTimestamp)).getText().toString());
        assertEquals("cam-front-door", rec.m_view1x1.getStream().getCamera().getGid().getBaseIdString());
        assertEquals("Front door forced", rec.getTitle().toString());
        RoboMenu menu = new RoboMenu(rec);
        rec.onCreateOptionsMenu(menu);
        // A fresh RoboMenu holds exactly one item, and Done is not among them.
        assertEquals(1, menu.size());
        assertNull(menu.findItem(R.id.done));
        // Selecting the calendar item opens the calendar screen.
        RecordedPtzStart.select(host, rec, R.id.calendar);
        assertTrue(host.top() instanceof CalendarActivity);
    }
}
