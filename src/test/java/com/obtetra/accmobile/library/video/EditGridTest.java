/*
 * Edits the live video grid in edit mode: it places cameras in empty viewports through the
 * settings rows, swaps two by dragging one onto the other, and deletes them. Along the way it
 * checks the page dots and the stored video groups. A second stored page exists while the first
 * page holds a camera, and it is dropped once the last camera is deleted.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditGridTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    private LiveVideoActivity live()
    {
        // Waits until the picker screens have closed and the live screen is on top again.
        host.waitUntil("live screen", () -> host.top() instanceof LiveVideoActivity, 20000);
        return (LiveVideoActivity) host.top();
    }

    private static String camera(Viewport vp)
    {
        // A viewport without a stream counts as empty and gives null.
        return vp.getStream() == null ? null : vp.getStream().getCamera().getName();
    }

    @Test
    public void addSwapDeleteAndTheTrailingPage() throws Exception
    {
        host.connect();
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        TextView dots = live.findViewById(R.id.pageDots);
        // One page mark before any camera is placed.
        assertEquals(" \u25CF ", dots.getText().toString());
        live.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        host.idle();
        // The same Viewport objects are checked after each later edit.
        List<Viewport> vps = GridPages.viewports(live, 0);

        // A tap on an empty viewport opens the picker; the rows lead from the gateway through the
        // site and its cameras to one camera.
        GridPages.touch(live, GridPages.centre(vps.get(0), 0));
        host.idle();
        GridPages.tapRow(host, "Stand-in Gateway");
        GridPages.tapRow(host, "North Site");
        GridPages.tapRow(host, "cameras");
        GridPages.tapRow(host, "Lobby PTZ");
        assertEquals(live, live());
        assertEquals("Lobby PTZ", camera(vps.get(0)));
        // Placing the first camera adds a second page mark.
        assertEquals(" \u25CF \u25CB ", dots.getText().toString());

        GridPages.touch(live, GridPages.centre(vps.get(1), 0));
        GridPages.tapRow(host, "Front Door");
        live();
        assertEquals("Front Door", camera(vps.get(1)));

        // Dragging from the first viewport's centre to the second swaps their cameras in the
        // stored cells.
        GridPages.touch(live, GridPages.centre(vps.get(0), 0), GridPages.centre(vps.get(1), 0));
        host.idle();
        List<VideoCell> cells = MainController.getSettings().getVideoGroups().get(0).getVideoCells();
        assertEquals("cam-front-door", cells.get(0).getDeviceId());
        assertEquals("cam-lobby-ptz", cells.get(1).getDeviceId());

        Viewport lobby = GridPages.viewports(live, 0).get(1);
        // The delete button inside the viewport clears both the shown stream and the stored device
        // id.
        GridPages.touch(live, GridPages.centre(lobby, R.id.deleteButton));
        host.idle();
        assertNull(lobby.getStream());
        assertNull(cells.get(1).getDeviceId());

        live.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        host.idle();
        // Leaving edit mode with a camera still placed keeps two groups and two marks.
        assertEquals(2, MainController.getSettings().getVideoGroups().size());
        assertEquals(" \u25CF \u25CB ", dots.getText().toString());

        live.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        Viewport door = GridPages.viewports(live, 0).get(0);
        GridPages.touch(live, GridPages.centre(door, R.id.deleteButton));
        // Back leaves edit mode here; with the last camera deleted, the trailing page goes and one
        // group remains.
        host.back();
        assertNull(door.getStream());
        assertEquals(" \u25CF ", dots.getText().toString());
        assertEquals(1, MainController.getSettings().getVideoGroups().size());
    }
}
