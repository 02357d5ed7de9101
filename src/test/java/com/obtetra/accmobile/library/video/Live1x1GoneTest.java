/*
 * Runs the path from the grid to the full-screen camera and then into the settings opened from
 * there. In the settings it removes the listed gateway and confirms the removal. The steps must
 * run in this order: the grid has to show a frame before the double-tap opens the full-screen
 * view, and each screen change is idled or waited for before the next screen is used. The checks
 * cover both screens: the full-screen one finishes and leaves the stack, and the grid's viewport
 * drops its stream.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The full-screen camera closes itself when its gateway is removed in the settings opened from it. */
@RunWith(RobolectricTestRunner.class)
public class Live1x1GoneTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void closesWhenItsGatewayIsRemoved() throws Exception
    {
        host.connect();
        GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-dock");
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        Viewport vp = GridPages.viewports(live, 0).get(0);
        // The frame is waited for first, because the double-tap is only expected to open the
        // full-screen view on a viewport that shows a camera.
        host.waitUntil("frame in the grid", () -> GridPages.showsFrame(vp), 30000);
        GridPages.doubleTap(vp);
        host.idle();
        Live1x1Activity one = host.top(Live1x1Activity.class);

        one.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        host.idle();
        GridPages.tapPreference(host, "Gateways");
        GridPages.tapRow(host, "Stand-in Gateway");
        host.back(); // from the servers back to the gateway list
        // Row 0 of the gateway list is the one whose context menu is used for the removal.
        ListView gateways = host.top().findViewById(android.R.id.list);
        gateways.showContextMenuForChild(gateways.getChildAt(0));
        // Remove asks for confirmation, and the next line presses the positive button of the
        // latest dialog.
        GridPages.pickFromMenu(host, "Remove");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Both checks are needed. isFinishing shows that the screen asked to close, and has()
        // shows that it is gone from the host's screens.
        assertTrue(one.isFinishing());
        assertFalse(host.has(Live1x1Activity.class));
        assertNull(vp.getStream()); // the grid let go of the gateway's camera too
    }
}
