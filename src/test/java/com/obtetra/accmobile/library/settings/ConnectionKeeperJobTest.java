/*
 * Brings up a gateway, adds it and logs in to both servers, then stops it with "quit" and starts
 * it again. Meanwhile the server rows must show an error and then recover with their camera
 * counts, with no action in the UI. The Gateway object read from the settings is kept across the
 * restart, so its session id can be compared and the reconnect requests checked in the gateway's
 * log.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The connection keeper: a gateway that goes away and comes back is reconnected on its own, with a new session and its
 * servers logged in again, while the server list shows each state.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionKeeperJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void reconnectsAGatewayThatCameBackAndLogsInAgain() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.logInBoth();
        Gateway gateway = MainController.getSettings().getGateways().get(0);
        // This is the session from the first login; the reconnect must replace it.
        String oldSession = gateway.getSessionId();

        host.gateway("quit");
        ui.waitForRow("North Site|" + ui.string(R.string.ServerStatusError));
        ui.waitForRow("South Depot|" + ui.string(R.string.ServerStatusError));
        assertTrue(ui.rowIconIs("North Site", R.drawable.red_x));

        host.startGateway(true, null, null);
        // No tap comes before these waits, so only the app's own reconnecting can bring the rows
        // back.
        ui.waitForRow("North Site|" + ui.string(R.string.ServerStatusConnectedCameras, 3));
        ui.waitForRow("South Depot|" + ui.string(R.string.ServerStatusConnectedCameras, 2));
        assertNotEquals(oldSession, gateway.getSessionId());
        List<String> requests = host.gateway("requests 100");
        // The whole log is the failure message. The reconnect must read the info, create a session
        // and log in under the new session id.
        assertTrue(requests.toString(), requests.contains("GET /info") && requests.contains("POST /session")
                && requests.contains("POST /session/" + gateway.getSessionId()));
    }
}
