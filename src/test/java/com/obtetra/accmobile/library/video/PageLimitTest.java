/*
 * Fills the last of eight pages through the edit mode and checks that the page count stays at
 * eight. The dots and the stored video groups show that no page was appended after the eighth.
 * Seven full 1x2 pages and one empty one are stored, and the eighth is made current before launch,
 * so the grid opens on it.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Filling the eighth page adds no ninth one. */
@RunWith(RobolectricTestRunner.class)
public class PageLimitTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void noPageBeyondTheEighth() throws Exception
    {
        host.connect();
        // Seven full pages, then an eighth with no cameras.
        for (int i = 0; i < 7; i++) GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-dock", "cam-gate");
        GridPages.store(Layout.LayoutTypes_t.type1x2);
        // Index 7 is the eighth page, counting from zero.
        MainController.getSettings().setCurrentLayout(7);
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        TextView dots = live.findViewById(R.id.pageDots);
        // Eight dots, with the last one filled for the current eighth page.
        String eight = " \u25CB \u25CB \u25CB \u25CB \u25CB \u25CB \u25CB \u25CF ";
        assertEquals(eight, dots.getText().toString());

        live.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        // In edit mode, a touch on page 8's first viewport starts the pick. The rows after it walk
        // gateway, site, cameras and then the camera.
        GridPages.touch(live, GridPages.centre(GridPages.viewports(live, 7).get(0), 0));
        host.idle();
        GridPages.tapRow(host, "Stand-in Gateway");
        GridPages.tapRow(host, "South Depot");
        GridPages.tapRow(host, "cameras");
        GridPages.tapRow(host, "Loading Dock");
        // The live screen returns after the pick, and this wait allows time for it.
        host.waitUntil("live screen", () -> host.top() == live, 20000);
        live.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        host.idle();
        assertEquals("Loading Dock", GridPages.viewports(live, 7).get(0).getStream().getCamera().getName());
        assertEquals(eight, dots.getText().toString());
        // Eight video groups remain, so filling the eighth page did not add a ninth.
        assertEquals(8, MainController.getSettings().getVideoGroups().size());
    }
}
