/*
 * Checks a two-page live grid. The first page shows frames from three stored cameras, and the page
 * dots mark the current page. Swiping to page two saves the new current page and closes every old
 * stream on the gateway before the new camera's image is fetched. A stored camera the gateway
 * lacks leaves its viewport without a stream. Last, a rotation rebuilds the page, and its camera
 * streams again under a new stream id. The gateway's ordered request log is the evidence for the
 * ordering.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveGridTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void pageShowsGatewayFramesAndASwipeMovesTheStreams() throws Exception
    {
        host.connect();
        // The null leaves the fourth 2x2 cell empty, so frames are awaited on only three
        // viewports.
        GridPages.store(Layout.LayoutTypes_t.type2x2, "cam-lobby-ptz", "cam-front-door", "cam-dock", null);
        GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-gate", "cam-retired"); // a camera the gateway no longer has
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        List<Viewport> first = GridPages.viewports(live, 0);
        host.waitUntil("frames on page 1", () -> GridPages.showsFrame(first.get(0)) && GridPages.showsFrame(first.get(1)) && GridPages.showsFrame(first.get(2)), 30000);
        host.screenshot("live-grid");
        TextView dots = live.findViewById(R.id.pageDots);
        // The filled circle marks page 1 of two, and each dot has a space on either side.
        assertEquals(" \u25CF \u25CB ", dots.getText().toString());
        List<String> oldStreams = new ArrayList<>();
        // The ids are copied before the swipe so that each one's DELETE can be found in the log
        // afterwards.
        for (int i = 0; i < 3; i++) oldStreams.add(first.get(i).getStream().getStreamId());

        GridPages.swipe(live, true);
        List<Viewport> second = GridPages.viewports(live, 1);
        host.waitUntil("frames on page 2", () -> GridPages.showsFrame(second.get(0)), 30000);
        assertEquals(" \u25CB \u25CF ", dots.getText().toString());
        assertNull(second.get(1).getStream());
        // The current layout is the zero-based page index, so page two is 1.
        assertEquals(1, MainController.getSettings().getCurrentLayout());
        List<String> requests = host.gateway("requests 1000");
        int deleted = 0;
        for (String id : oldStreams)
        {
            int closed = GridPages.indexOf(requests, "DELETE /stream/" + id);
            assertTrue("stream " + id + " closed", closed >= 0);
            // deleted ends as the log position of the last of the three DELETEs.
            deleted = Math.max(deleted, closed);
        }
        String newStream = second.get(0).getStream().getStreamId();
        // The new camera's image request must come after every old stream was closed. For example,
        // DELETEs at 5, 7 and 9 give deleted = 9, so the GET must be at 10 or later.
        assertTrue(GridPages.indexOf(requests, "GET /stream/" + newStream + "/image") > deleted);

        // a rotation rebuilds the page, whose camera streams on
        Configuration turned = new Configuration(live.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        live.onConfigurationChanged(turned);
        // A stream id that differs once waiting ends shows that the rotation opened a fresh stream
        // rather than keeping the old one.
        host.waitUntil("frames after the rotation", () -> !second.get(0).isWaiting() && !newStream.equals(second.get(0).getStream().getStreamId()), 30000);
    }
}
