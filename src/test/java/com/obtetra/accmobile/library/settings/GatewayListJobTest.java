package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway list: each gateway's status icon and number of servers; a tap leads to the log-in while no server has a
 * user, to the servers once logged in, and to the connection error while the gateway is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayListJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void showsEachGatewaysStateAndLeadsOnFromIt() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.waitFor(GatewayFragment.class);
        String row = "Stand-in Gateway|" + ui.string(R.string.NumServers, 2);
        assertEquals(row + "\n", ui.rows());
        assertTrue(ui.rowIconIs("Stand-in Gateway", R.drawable.yellow_warn));
        ui.logInBoth();
        ui.press(R.id.settings_2button_button1);
        ui.waitForRow(row);
        assertTrue(ui.rowIconIs("Stand-in Gateway", R.drawable.green_check));
        ui.tapRow("Stand-in Gateway");
        ui.waitFor(ServerFragment.class);
        ui.press(R.id.settings_2button_button1);

        host.gateway("quit");
        ui.waitForRow("Stand-in Gateway|" + ui.string(R.string.GatewayStatusNetworkError));
        assertTrue(ui.rowIconIs("Stand-in Gateway", R.drawable.red_x));
        ui.tapRow("Stand-in Gateway");
        assertEquals(ui.string(R.string.ConnectionFailure) + "|", ui.dismissDialog());
        assertTrue(ui.content() instanceof GatewayFragment);
    }
}
