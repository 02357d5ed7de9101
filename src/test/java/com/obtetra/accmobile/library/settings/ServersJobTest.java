/*
 * Logs in to both servers of a gateway and checks the server rows, the edit entry of the context
 * menu, and South Depot's resources. The saved view count must follow a deletion on the gateway.
 * The test then opens the emptied saved views list and the cameras list, and backs out to the
 * gateway list. Finally it starts the settings activity straight at three server screens and
 * expects each to give way to the live screen.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server list with each server's state, and a connected server's resources: the counts of cameras and saved
 * views, kept current, leading to their lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void listsServersAndTheirResources() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.logInBoth();
        assertEquals("North Site|" + ui.string(R.string.ServerStatusConnectedCameras, 3) + "\nSouth Depot|"
                + ui.string(R.string.ServerStatusConnectedCameras, 2) + "\n", ui.rows());
        ui.contextMenu("North Site", R.id.editServer);
        // Edit from the context menu opens the log-in screen for that server, and button1 leads
        // back to the server list.
        assertEquals("North Site", ui.waitFor(EditServerFragment.class).findPreference("logInToPref").getSummary());
        ui.press(R.id.settings_2button_button1);
        ui.waitFor(ServerFragment.class);

        ui.tapRow("South Depot");
        ui.waitFor(ServerResourcesFragment.class);
        String cameras = ui.string(R.string.ServerStatusConnectedCameras, 2);
        // The saved views row comes before the cameras row, and both have empty subtitles.
        assertEquals(ui.string(R.string.ServerStatusConnectedSavedViews, 1) + "|\n" + cameras + "|\n", ui.rows());
        assertTrue(ui.rowIconIs(cameras, R.drawable.cameras));
        host.gateway("savedview sv-south-depot remove");
        // The count drops to 0 without any navigation, after the gateway deletes the view.
        ui.waitForRow(ui.string(R.string.ServerStatusConnectedSavedViews, 0) + "|");

        ui.tapRow(ui.string(R.string.ServerStatusConnectedSavedViews, 0));
        ui.waitFor(SavedViewsFragment.class);
        // A list with no rows reads as an empty string.
        assertEquals("", ui.rows());
        ui.press(R.id.settings_2button_button1);
        ui.waitFor(ServerResourcesFragment.class);
        ui.tapRow(cameras);
        ui.waitFor(CamerasFragment.class);
        assertEquals("Depot Gate|\nLoading Dock|\n", ui.rows());

        // Back to the gateway list, which clears the chosen gateway and server. The server screens, as a restart
        // brings them back before any is chosen, go to the live screen.
        ui.press(R.id.settings_2button_button1);
        ui.waitFor(ServerResourcesFragment.class);
        ui.press(R.id.settings_2button_button1);
        ui.waitFor(ServerFragment.class);
        ui.press(R.id.settings_2button_button1);
        ui.waitFor(GatewayFragment.class);
        for (String screen : new String[] {"Servers", "ServerResources", "Cameras"})
        {
            // The screen's name goes in the ShouldLaunchPreferenceFragment extra. From the second
            // pass on, the activity on top is the live screen the previous pass reached.
            host.top().startActivity(new Intent(host.top(), PreferenceBaseActivity.class).putExtra("ShouldLaunchPreferenceFragment", screen));
            host.idle();
            // The screen's name is the failure message, so a failure shows which screen did not go
            // to the live screen.
            assertTrue(screen, host.top() instanceof LiveVideoActivity);
        }
    }
}
