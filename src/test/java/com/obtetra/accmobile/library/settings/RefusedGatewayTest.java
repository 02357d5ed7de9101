/*
 * Starts two more gateways from their own data files, one with an incompatible version and one
 * with no room for another client, and takes a port on which nothing listens. On the add gateway
 * screen it enters localhost once, then tries each port in turn and checks that the failure
 * message belongs to that refusal. It then saves again without changes and finally checks that no
 * gateway was stored.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * Adding a gateway that cannot be used: nothing listens, the gateway's version is incompatible, or it has no room for
 * another client. Each shows its own message and nothing is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedGatewayTest
{
    private final AppHost host = new AppHost();
    /**
     * Each extra AppHost runs only its own gateway on its own port; the app's screens are driven
     * through host alone. tearDown closes all three.
     */
    private final AppHost oldGateway = new AppHost();
    private final AppHost fullGateway = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
        oldGateway.close();
        fullGateway.close();
    }

    @Test
    public void eachRefusalShowsItsMessageAndNoGatewayIsStored() throws Exception
    {
        // The data file is set before startGateway so the gateway serves that reply.
        oldGateway.dataFile = "stubs/gateway/gateway-old.json";
        oldGateway.startGateway(false, null, null);
        fullGateway.dataFile = "stubs/gateway/gateway-full.json";
        fullGateway.startGateway(false, null, null);
        int closedPort;
        // The socket closes as the try ends, which leaves the port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }

        host.launch();
        ui.waitFor(GeneralSettingsFragment.class);
        ui.tapPreference("GatewaysPref");
        ui.waitFor(AddGatewayFragment.class);
        ui.enter("hostnamePref", "localhost");
        int[] ports = {closedPort, oldGateway.port, fullGateway.port};
        // The messages run in parallel with ports, so index k pairs each port with the refusal it
        // must produce.
        int[] messages = {R.string.GatewayConnectionFailure, R.string.GatewayConnectionIncompatible, R.string.GatewayConnectionMaxClients};
        for (int k = 0; k < ports.length; k++)
        {
            ui.enter("portnumberPref", Integer.toString(ports[k]));
            ui.press(R.id.settings_2button_button2);
            ui.waitForDialog(R.string.ConnectionFailure);
            assertEquals(ui.string(R.string.ConnectionFailure) + "|" + ui.string(messages[k]), ui.dismissDialog());
            // After each refusal the add gateway screen stays open with its entries, so the next
            // pass changes only the port.
            assertTrue(ui.content() instanceof AddGatewayFragment);
        }
        // Save again with nothing changed tries the gateway again.
        ui.press(R.id.settings_2button_button2);
        ui.waitForDialog(R.string.ConnectionFailure);
        // The full gateway's port is still entered, so its refusal, messages[2], comes back.
        assertEquals(ui.string(R.string.ConnectionFailure) + "|" + ui.string(messages[2]), ui.dismissDialog());
        assertEquals(0, MainController.getSettings().getGateways().size());
    }
}
