/*
 * Starts a gateway without https and adds it. The app, after its https attempt fails, adds it over
 * http and shows the Alert activity with the non-secure warning. The test checks the warning's
 * title and text, closes it, and expects the gateway list with this gateway and its two servers.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gateway that speaks only plain http: it is added after the https try fails, and the Alert screen warns with its name and port. */
@RunWith(RobolectricTestRunner.class)
public class HttpOnlyGatewayTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void addedOverHttpWithTheNonSecureWarning() throws Exception
    {
        // The false argument starts the gateway without https, and the password arguments are
        // null.
        host.startGateway(false, null, null);
        ui.addGateway(host.port, null);
        host.waitUntil("the warning", () -> host.top() instanceof Alert, 10000);
        Alert alert = (Alert) host.top();
        assertEquals(ui.string(R.string.GatewayNonSecureConnectionWarningTitle), alert.getTitle());
        // The hint is formatted with the gateway's name and then its port twice.
        assertEquals(ui.string(R.string.GatewayNonSecureConnectionWarningHint, "Stand-in Gateway", Integer.toString(host.port), Integer.toString(host.port)),
                ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // Closing the warning has to lead on to the gateway list, which shows the gateway as
        // stored.
        alert.findViewById(R.id.close_button).performClick();
        ui.waitFor(GatewayFragment.class);
        assertEquals("Stand-in Gateway|" + ui.string(R.string.NumServers, 2) + "\n", ui.rows());
    }
}
