package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
        GridPages.store(Layout.LayoutTypes_t.type2x2, "cam-lobby-ptz", "cam-front-door", "cam-dock", null);
        GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-gate", null);
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        List<Viewport> first = GridPages.viewports(live, 0);
        host.waitUntil("frames on page 1", () -> GridPages.showsFrame(first.get(0)) && GridPages.showsFrame(first.get(1)) && GridPages.showsFrame(first.get(2)), 30000);
        host.screenshot("live-grid");
        TextView dots = live.findViewById(R.id.pageDots);
        assertEquals(" \u25CF \u25CB ", dots.getText().toString());
        List<String> oldStreams = new ArrayList<>();
        for (int i = 0; i < 3; i++) oldStreams.add(first.get(i).getStream().getStreamId());

        long t = System.currentTimeMillis();
        GridPages.swipeLeft(live);
        List<Viewport> second = GridPages.viewports(live, 1);
        host.waitUntil("frames on page 2", () -> GridPages.showsFrame(second.get(0)), 30000);
        System.out.println("page 2 after ms " + (System.currentTimeMillis() - t));
        assertEquals(" \u25CB \u25CF ", dots.getText().toString());
        assertEquals(1, MainController.getSettings().getCurrentLayout());
        List<String> requests = host.gateway("requests 300");
        int deleted = 0;
        for (String id : oldStreams) deleted = Math.max(deleted, GridPages.indexOf(requests, "DELETE /stream/" + id));
        String newStream = second.get(0).getStream().getStreamId();
        assertTrue(GridPages.indexOf(requests, "GET /stream/" + newStream + "/image") > deleted);
        for (String id : oldStreams)
            assertTrue(GridPages.indexOf(requests, "GET /stream/" + id + "/image") < deleted);
    }
}
