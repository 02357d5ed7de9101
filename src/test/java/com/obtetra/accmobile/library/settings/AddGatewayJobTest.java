/*
 * Walks AddGatewayFragment through the SettingsScreens helpers. An empty host and an out-of-range
 * port are refused with an alert. Valid input connects and lists the gateway. The same host in
 * other case with the same port is refused as already present. The settings and the gateway's
 * request log confirm that one gateway was stored.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a gateway on AddGatewayFragment: the checks on host and port, the connection, the list, and a duplicate. */
@RunWith(RobolectricTestRunner.class)
public class AddGatewayJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void addsAGatewayWithItsCredentialsAndRefusesBadInputAndADuplicate() throws Exception
    {
        host.startGateway(true, "operator", "gw-pass");
        host.launch();
        ui.waitFor(GeneralSettingsFragment.class);
        ui.tapPreference("GatewaysPref");
        AddGatewayFragment add = ui.waitFor(AddGatewayFragment.class);
        // The port defaults to 443 before any input.
        assertEquals("443", add.findPreference("portnumberPref").getSummary());

        ui.press(R.id.settings_2button_button2);
        // An empty host is refused first; the dialog text is the message followed by a bare "|".
        assertEquals(ui.string(R.string.HostnameInvalid) + "|", ui.dismissDialog());
        ui.enter("hostnamePref", "localhost");
        // 70000 is above the largest TCP port, 65535, so the port check fails.
        ui.enter("portnumberPref", "70000");
        ui.press(R.id.settings_2button_button2);
        assertEquals(ui.string(R.string.PortNumberInvalid) + "|", ui.dismissDialog());

        ui.enter("portnumberPref", Integer.toString(host.port));
        ui.enter("passwordPref", "gw-pass");
        // The password summary is masked.
        assertEquals("****", add.findPreference("passwordPref").getSummary());
        ui.press(R.id.settings_2button_button2);
        assertEquals(ui.string(R.string.GatewayStatusConnecting), ((TextView) ui.dialog().findViewById(R.id.spinner_message_text)).getText().toString());
        ui.waitFor(GatewayFragment.class);
        // The row shows the gateway's name and its server count, 2.
        assertEquals("Stand-in Gateway|" + ui.string(R.string.NumServers, 2) + "\n", ui.rows());
        assertEquals(1, MainController.getSettings().getGateways().size());
        String requests = String.join("\n", host.gateway("requests 10"));
        // Adding the gateway fetched both the gateway info and its server list.
        assertTrue(requests, requests.contains("GET /info") && requests.contains("GET /server"));

        ui.press(R.id.settings_2button_addButton);
        ui.waitFor(AddGatewayFragment.class);
        // The same host in upper case with the same port is treated as a duplicate.
        ui.enter("hostnamePref", "LOCALHOST");
        ui.enter("portnumberPref", Integer.toString(host.port));
        ui.press(R.id.settings_2button_button2);
        assertEquals(ui.string(R.string.GatewayAlreadyExists) + "|", ui.dismissDialog());
        assertEquals(1, MainController.getSettings().getGateways().size());
    }
}
