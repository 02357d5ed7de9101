package com.obtetra.accmobile.library.settings;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A saved view deleted on the gateway while the app was away (so no notification tells of it) leaves the list when the
 * app logs in again and reads the server's saved views.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedViewDeletedOnGatewayTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void aViewDeletedWhileAwayLeavesTheList() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.logInBoth();
        ui.tapRow("North Site");
        ui.waitFor(ServerResourcesFragment.class);
        ui.tapRow(ui.string(R.string.ServerStatusConnectedSavedViews, 2));
        ui.waitFor(SavedViewsFragment.class);
        ui.waitForRow("Door Recording|");

        Gateway gateway = MainController.getSettings().getGateways().get(0);
        host.gateway("quit");
        host.waitUntil("the gateway gone", () -> gateway.getStatus() == Gateway.GatewayStatus_t.networkError, 30000);
        host.startGateway(true, null, null);
        host.gateway("savedview sv-north-door remove");
        host.waitUntil("the list without the deleted view", () -> ui.rows().equals("North Overview|\n"), 40000);
    }
}
