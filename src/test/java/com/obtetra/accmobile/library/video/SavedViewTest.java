/*
 * Reaches a saved view through the settings rows for gateway, server and saved views, then checks
 * the live screen's first grid page against that view. The checks cover the layout, which camera
 * sits in which viewport, each stream's source region and an empty fourth viewport. The same live
 * activity must come back both after the pick and after backing out of the saved views page.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.settings.SavedViewsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedViewTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void savedViewFillsThePageWithItsLayoutCamerasAndRegions() throws Exception
    {
        host.connect();
        LiveVideoActivity live = (LiveVideoActivity) host.launch();

        // no server picked in settings yet: the menu leads to the settings, where the user picks one
        live.onOptionsItemSelected(new RoboMenuItem(R.id.saveView));
        host.idle();
        GridPages.tapPreference(host, "Gateways");
        GridPages.tapRow(host, "Stand-in Gateway");
        GridPages.tapRow(host, "North Site");
        GridPages.tapRow(host, "saved views");
        GridPages.tapRow(host, "North Overview");
        host.waitUntil("live screen", () -> host.top() == live, 20000);

        // Page 0 of the grid; the 2x2 layout gives four viewports.
        List<Viewport> vps = GridPages.viewports(live, 0);
        assertEquals(4, vps.size());
        // Only the first three are waited on, because the fourth holds no stream.
        host.waitUntil("frames of the saved view", () -> GridPages.showsFrame(vps.get(0)) && GridPages.showsFrame(vps.get(1)) && GridPages.showsFrame(vps.get(2)), 30000);
        assertEquals("Lobby PTZ", vps.get(0).getStream().getCamera().getName());
        assertEquals("Front Door", vps.get(2).getStream().getCamera().getName());
        CGRect zoomed = vps.get(2).getStream().getSourceRoi();
        // Zoom 2 shows half the width, 0.5, centred on 0.6: 0.6 - 0.25 = 0.35 and 0.6 + 0.25 =
        // 0.85.
        assertEquals(0.35f, zoomed.left, 0.01f); // zoom 2 about x 0.6
        assertEquals(0.85f, zoomed.right, 0.01f);
        // The unzoomed camera keeps the full source width.
        assertEquals(1f, vps.get(1).getStream().getSourceRoi().right, 0.01f);
        assertEquals("2x2", MainController.getSettings().getVideoGroups().get(0).getLayout().getDescrption());
        assertNull(vps.get(3).getStream());

        live.onOptionsItemSelected(new RoboMenuItem(R.id.saveView)); // a server is picked now: straight to its saved views
        host.idle();
        // The preference container must hold SavedViewsFragment itself, not the general settings
        // page.
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.preference_content_fragment_container) instanceof SavedViewsFragment);
        host.back();
        // The same instance comes back, so the live screen was kept under the settings.
        assertEquals(live, host.top());
    }
}
