/*
 * Checks that handling a memory warning drops every camera thumbnail, along with the frame and
 * cached image of a grid page not on screen. The page shown keeps its frame. Both pages are swiped
 * through first so each has held a frame. The settings camera list is then opened to fetch
 * thumbnails, and the test returns to the live grid before calling handleMemoryWarning directly.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class MemoryWarningTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    private static boolean anyThumbnail()
    {
        // Returns true as soon as one camera in the catalogue has a thumbnail result. It is waited
        // on to become true and later asserted false.
        for (Camera camera : MainController.getSystemCatalog().getCameras()) if (camera.getThumbnailResult() != null) return true;
        return false;
    }

    @Test
    public void warningDropsThumbnailsAndTheFramesOfPagesNotShown() throws Exception
    {
        host.connect();
        GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-lobby-ptz");
        GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-dock");
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        // Each page holds one camera in its first viewport. other is the viewport on page 2.
        Viewport shown = GridPages.viewports(live, 0).get(0), other = GridPages.viewports(live, 1).get(0);
        // Swiping to page 2 and back leaves a hidden page that holds a frame, for the warning to
        // drop.
        GridPages.swipe(live, true);
        host.waitUntil("frames on page 2", () -> GridPages.showsFrame(other), 30000);
        GridPages.swipe(live, false);
        host.waitUntil("frames on page 1", () -> GridPages.showsFrame(shown), 30000);

        // the cameras list in the settings fetches the thumbnails
        live.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        host.idle();
        GridPages.tapPreference(host, "Gateways");
        GridPages.tapRow(host, "Stand-in Gateway");
        GridPages.tapRow(host, "North Site");
        GridPages.tapRow(host, "cameras");
        host.waitUntil("thumbnails", MemoryWarningTest::anyThumbnail, 20000);
        // The second button of the settings screen leads back to the live grid, as the next check
        // asserts.
        host.top().findViewById(R.id.settings_2button_button2).performClick();
        host.idle();
        assertEquals(live, host.top());
        host.waitUntil("frames on page 1", () -> GridPages.showsFrame(shown), 30000);
        // Page 2 still holds its frame before the warning, so the later null check shows that the
        // warning removed it.
        assertTrue(GridPages.frame(other) != null);

        MainController.getInstance().handleMemoryWarning(); // what the app does when a frame finds no memory
        assertTrue(!anyThumbnail());
        assertNull(GridPages.frame(other));
        assertNull(other.getStream().getCachedImageResult());
        // The page on screen is spared and still shows its frame.
        assertTrue(GridPages.showsFrame(shown));
    }
}
