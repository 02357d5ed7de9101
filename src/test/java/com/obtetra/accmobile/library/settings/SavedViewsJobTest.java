/*
 * Logs in to a gateway, goes from North Site's resources to its saved views, and taps one. The
 * live screen has to come to the top with that view's cameras and viewports. It also checks that
 * SettingsScreens.rowReceivers() reads zero afterwards.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The saved views list of a server; a tap loads the view into the live screen's current page. */
@RunWith(RobolectricTestRunner.class)
public class SavedViewsJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void listsSavedViewsAndLoadsOneIntoTheLiveScreen() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.logInBoth();
        ui.tapRow("North Site");
        ui.waitFor(ServerResourcesFragment.class);
        ui.tapRow(ui.string(R.string.ServerStatusConnectedSavedViews, 2));
        ui.waitFor(SavedViewsFragment.class);
        // Both saved views of North Site are listed, with empty subtitles.
        assertEquals("Door Recording|\nNorth Overview|\n", ui.rows());
        ui.tapRow("North Overview");
        LiveVideoActivity live = host.top(LiveVideoActivity.class);
        // The list comparison checks order and repeats, so Front Door must appear twice, after
        // Lobby PTZ.
        host.waitUntil("the saved view", () -> SettingsScreens.camerasShown(live).equals(Arrays.asList("Lobby PTZ", "Front Door", "Front Door")), 10000);
        // The loaded view brings its own layout of four viewports to the live screen.
        assertEquals(4, SettingsScreens.viewports(live).size());
        assertEquals(0, SettingsScreens.rowReceivers());
    }
}
