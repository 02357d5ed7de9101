/*
 * Opens the alarm list and checks its rows, thumbnails and navigation. The live thumbnails'
 * bitmaps must have the height from the dimension resource, and their image requests must carry
 * the session and the thumbnail's width and height. A thumbnail opens the single-camera live view
 * and a group opens the detail. Removing every alarm leaves the empty view. groupRows and
 * thumbnailHeights read the rows currently laid out by walking the view tree.
 */
package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.Live1x1Activity;
import com.obtetra.accmobile.library.video.Viewport;
import com.obtetra.accmobile.library.webservice.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 2: the Alarms menu of the live screen lists the alarms (newest active first) with their activation counts and
 * live thumbnails of the height asked for; a thumbnail opens its camera, a group its detail; with no alarms the empty
 * text shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmListTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void alarmsMenuListsTheAlarmsWithThumbnailsAndOpensCameraAndDetail() throws Exception
    {
        AlarmListingActivity screen = AlarmDetailTest.openList(host);
        Gateway gateway = MainController.getSettings().getGateways().get(0);
        ExpandableListView list = screen.findViewById(R.id.alarm_listview);
        int height = (int) screen.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_height);
        int width = (int) screen.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_width);
        // Only thumbnails already holding a bitmap are counted, so this waits for two images to
        // load.
        host.waitUntil("two live thumbnails", () -> thumbnailHeights(list).size() == 2, 20000);
        assertEquals(List.of(height, height), thumbnailHeights(list));
        host.screenshot("alarm-list");

        // Each row reads as title then activation count, in the order Gate access request, Front
        // door forced, Lobby motion after hours.
        assertEquals(List.of("Gate access request 1", "Front door forced 2", "Lobby motion after hours 1"), groupRows(list));
        // The row's timestamp must show the latest activation, taken with Collections.max and not
        // by list position.
        DateTime latest = Collections.max(MainController.getSystemCatalog().getAlarmFromAlarmIdString("alm-door-forced").getActivations());
        // Child 2 is Front door forced's row, because child 0 is group 0's row and child 1 is its
        // expanded thumbnail row.
        assertEquals(DateTimeFormat.mediumDateTime().print(latest.toDateTime(DateTimeZone.getDefault())),
                ((TextView) list.getChildAt(2).findViewById(R.id.alarm_timestamp)).getText().toString());
        List<String> requests = host.gateway("requests 200");
        // Both cameras must have been fetched at the thumbnail's width and height, from position
        // 0,0, with the current session.
        String query = "?s=" + gateway.getSessionId() + "&x=0&y=0&w=" + width + "&h=" + height + "&q=";
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /server/srv-south/cam/cam-gate/image" + query)));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /server/srv-north/cam/cam-front-door/image" + query)));

        // Child 1 is group 0's expanded child row, and its GridView sits two layout levels inside
        // it.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.idle();
        Viewport viewport = (Viewport) ((ViewGroup) host.top(Live1x1Activity.class).findViewById(R.id.imageViewLayout)).getChildAt(0);
        // Group 0's thumbnail belongs to the camera named Depot Gate.
        assertEquals("Depot Gate", viewport.getStream().getCamera().getName());
        host.back();

        int lobby = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
        // Group 2, the acknowledged lobby alarm, is tapped at its flat position.
        list.performItemClick(list.getChildAt(lobby), lobby, 2);
        host.idle();
        assertEquals("Lobby motion after hours", screen.getTitle().toString());
        assertEquals("Acknowledged", ((TextView) screen.findViewById(R.id.alarm_detail_textview_alarmstate)).getText().toString());
        host.back();

        for (String id : new String[] {"alm-gate-access", "alm-door-forced", "alm-lobby-motion"}) host.gateway("alarm " + id + " remove");
        ExpandableListView shown = screen.findViewById(R.id.alarm_listview);
        View empty = screen.findViewById(R.id.alarm_empty_stateview);
        // An empty list needs both conditions: no groups in the adapter and the empty view made
        // visible.
        host.waitUntil("the empty text", () -> shown.getExpandableListAdapter().getGroupCount() == 0 && empty.getVisibility() == View.VISIBLE, 20000);
        assertEquals("No alarms", ((TextView) empty).getText().toString());
    }

    /** Title and activation count of each alarm row. */
    private static List<String> groupRows(ExpandableListView list)
    {
        List<String> rows = new ArrayList<>();
        // Only the children currently laid out are read, and rows without an alarm title, such as
        // thumbnail rows, are skipped.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView title = list.getChildAt(i).findViewById(R.id.alarm_title);
            if (title != null) rows.add(title.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.alarm_active_alarm_count)).getText());
        }
        return rows;
    }

    /** Heights of the camera images shown in the rows' thumbnails (placeholders left out). */
    private static List<Integer> thumbnailHeights(View view)
    {
        // Walks the tree depth-first. A thumbnail holding a BitmapDrawable adds its bitmap height,
        // a view group adds its children's results, and any other view adds nothing.
        List<Integer> heights = new ArrayList<>();
        if (view instanceof AlarmPlaybackThumbnail && ((AlarmPlaybackThumbnail) view).getDrawable() instanceof BitmapDrawable)
        {
            heights.add(((BitmapDrawable) ((AlarmPlaybackThumbnail) view).getDrawable()).getBitmap().getHeight());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) heights.addAll(thumbnailHeights(((ViewGroup) view).getChildAt(i)));
        }
        return heights;
    }
}
