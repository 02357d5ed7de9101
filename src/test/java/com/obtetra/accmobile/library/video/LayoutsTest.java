/*
 * Checks the layout picker reached from the live grid's menu. Picking a bigger grid rebuilds page
 * 0 with its stored cameras kept and saves the new layout type in the settings. Leaving the picker
 * with Back changes nothing. openLayouts selects the menu item, idles, and returns the picker's
 * group of layout buttons. Each test gets its own AppHost, which tearDown closes.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    private ViewGroup openLayouts(LiveVideoActivity live)
    {
        live.onOptionsItemSelected(new RoboMenuItem(R.id.layout));
        // idle() runs before top() so that the screen started by the menu item is the one found on
        // top.
        host.idle();
        return host.top(LayoutsActivity.class).findViewById(R.id.layouts_group);
    }

    @Test
    public void pickedLayoutRebuildsThePageKeepingItsCameras() throws Exception
    {
        host.connect();
        GridPages.store(Layout.LayoutTypes_t.type2x2, "cam-lobby-ptz", "cam-front-door");
        LiveVideoActivity live = (LiveVideoActivity) host.launch();

        ViewGroup offered = openLayouts(live);
        // A normal-width screen is offered eight layouts. The sw600dp qualifier set later raises
        // the count to ten.
        assertEquals(8, offered.getChildCount());
        assertFalse(offered.getChildAt(1).isEnabled()); // the page's own 2x2
        offered.getChildAt(4).performClick(); // 3x3
        host.idle();
        assertEquals(live, host.top());
        List<Viewport> vps = GridPages.viewports(live, 0);
        // A 3x3 grid has nine viewports. The two stored cameras fill the first two cells and the
        // third stays empty, as the null stream below shows.
        assertEquals(9, vps.size());
        // The choice is written to the first video group in the settings, not only to the views.
        assertEquals(Layout.LayoutTypes_t.type3x3, MainController.getSettings().getVideoGroups().get(0).getLayout().getType());
        host.waitUntil("frames in the 3x3 page", () -> GridPages.showsFrame(vps.get(0)) && GridPages.showsFrame(vps.get(1)), 30000);
        assertNull(vps.get(2).getStream());

        host.back(); // Back on the layouts screen keeps the page
        // Turning the device into a 600dp-wide screen adds two more choices to the picker.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        offered = openLayouts(live);
        assertEquals(10, offered.getChildCount());
        host.back();
        // Two Backs left the page at nine viewports, so neither visit to the picker replaced it.
        assertEquals(9, GridPages.viewports(live, 0).size());
    }
}
