/*
 * Adds a gateway, opens its log-in screen by tapping it, and first saves with no user. It then
 * logs in to all servers, where North Site accepts the user and South Depot refuses it. Next it
 * retries South Depot with a wrong password, checks that the screen keeps the server and user, and
 * logs in with the right user. The row texts, the lock icons and the gateway's request log show
 * each result, and authentications counts the session logins.
 */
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
 * Logging in to a gateway's servers on EditServerFragment: to all servers, where one refuses the user, then to that one
 * server after a wrong password, as a user named in non-Latin letters; a missing user is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLogInJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void logsInToAllServersThenToOneAfterAWrongPassword() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.waitFor(GatewayFragment.class);
        ui.tapRow("Stand-in Gateway");
        ui.waitFor(EditServerFragment.class);
        ui.press(R.id.settings_2button_button2);
        // Saving with no user shows InvalidUsername with an empty message before any request is
        // made.
        assertEquals(ui.string(R.string.InvalidUsername) + "|", ui.dismissDialog());

        ui.logIn("admin", "north-admin", null);
        ui.waitForRow("North Site|" + ui.string(R.string.ServerStatusConnectedCameras, 3));
        String invalid = "South Depot|" + ui.string(R.string.ServerStatusInvalidUsername);
        // One user for both servers leaves South Depot refusing it, while North Site connects.
        ui.waitForRow(invalid);
        assertTrue(ui.rowIconIs("North Site", R.drawable.unlocked));
        assertTrue(ui.rowIconIs("South Depot", R.drawable.red_lock));
        String requests = String.join("\n", host.gateway("requests 20"));
        // The newline after "POST /session" picks the bare session creation and tells it apart
        // from the login under a session id.
        assertTrue(requests, requests.contains("POST /session\n") && requests.contains("POST /session/"));

        ui.tapRow("South Depot");
        ui.logIn("operator", "wrong", null);
        // The first login and the wrong password make two session logins, so the wait ends once
        // the wrong password has been sent.
        host.waitUntil("a second authentication", () -> authentications() == 2, 20000);
        ui.waitForRow(invalid);
        ui.tapRow("South Depot");
        EditServerFragment logIn = ui.waitFor(EditServerFragment.class);
        // The log-in screen opened from the refused row keeps the server and the last user
        // entered.
        assertEquals("South Depot", logIn.findPreference("logInToPref").getSummary());
        assertEquals("operator", logIn.findPreference("usernamePref").getSummary());
        ui.logIn("\u03a3\u03bf\u03c6\u03af\u03b1", "sofia-pass", null); // a user named in Greek letters
        ui.waitForRow("South Depot|" + ui.string(R.string.ServerStatusConnectedCameras, 2));
        assertTrue(ui.rowIconIs("South Depot", R.drawable.unlocked));
    }

    private long authentications()
    {
        try
        {
            // The pattern allows nothing after the session id: "POST /session/abc" counts, while
            // "POST /session" and "POST /session/abc/push" do not.
            return host.gateway("requests 100").stream().filter(r -> r.matches("POST /session/[^/?]+")).count();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
