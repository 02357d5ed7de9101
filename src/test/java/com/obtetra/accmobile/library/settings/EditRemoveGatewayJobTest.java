/*
 * Sets up a gateway that needs credentials, opens one of its cameras on the live screen and saves
 * a second gateway whose port has nothing behind it. From the gateway list's context menu it edits
 * the password, first wrong and then right. It then removes the gateway and checks the settings,
 * the system catalog, the live screen and the gateway's request log, with count and nextTaskCycle
 * borrowed from PushRegistrationTest to see that push is unregistered exactly once. The session id
 * read after the edit ties the push requests to this gateway.
 */
package com.obtetra.accmobile.library.settings;

import static com.obtetra.accmobile.library.common.PushRegistrationTest.count;
import static com.obtetra.accmobile.library.common.PushRegistrationTest.nextTaskCycle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.webservice.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

/**
 * Editing and removing a gateway from the gateway list's context menu. The edit connects with the new credentials;
 * the removal asks first, then unregisters push under the gateway's session, and clears the gateway from the lists and
 * the live screen for good, leaving the other gateway listed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditRemoveGatewayJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void editsThenRemovesTheGatewayWithItsSessionAndCameras() throws Exception
    {
        // The gateway requires this user and password, and addGateway passes the same password, so
        // the first connection succeeds.
        host.startGateway(true, "operator", "gw-pass");
        ui.addGateway(host.port, "gw-pass");
        ui.logInBoth();
        ui.tapRow("North Site");
        ui.waitFor(ServerResourcesFragment.class);
        ui.tapRow(ui.string(R.string.ServerStatusConnectedCameras, 3));
        ui.waitFor(CamerasFragment.class);
        ui.tapRow("Lobby PTZ");
        LiveVideoActivity live = host.top(LiveVideoActivity.class);
        assertEquals(Collections.singletonList("Lobby PTZ"), SettingsScreens.camerasShown(live));

        // another gateway, saved but out of reach: it stays in the list
        Gateway other = new Gateway();
        other.setGid(new GatewayGid("other-gateway"));
        other.setName("Other Gateway");
        other.setIpAddress("localhost");
        // The port comes from a socket that is closed when the try ends, so the saved gateway
        // points at a port nothing is expected to listen on.
        try (ServerSocket closed = new ServerSocket(0)) { other.setPortNumber(Integer.toString(closed.getLocalPort())); }
        MainController.getSettings().addGateway(other);

        shadowOf(live).clickMenuItem(R.id.settings);
        host.idle();
        ui.waitFor(GeneralSettingsFragment.class);
        ui.tapPreference("GatewaysPref");
        ui.waitForRow("Stand-in Gateway|" + ui.string(R.string.NumServers, 2));
        ui.contextMenu("Stand-in Gateway", R.id.editGateway);
        AddGatewayFragment edit = ui.waitFor(AddGatewayFragment.class);
        // When editing, the host name cannot be changed; only the credentials are entered again.
        assertFalse(edit.findPreference("hostnamePref").isSelectable());
        ui.enter("passwordPref", "changed");
        ui.press(R.id.settings_2button_button2);
        ui.waitForDialog(R.string.ConnectionFailure);
        // dismissDialog returns the dialog's title and message joined by "|".
        assertEquals(ui.string(R.string.ConnectionFailure) + "|" + ui.string(R.string.GatewayConnectionFailure), ui.dismissDialog());
        ui.enter("passwordPref", "gw-pass");
        ui.press(R.id.settings_2button_button2);
        ui.waitForRow("Stand-in Gateway|" + ui.string(R.string.NumServers, 2));
        Gateway gateway = MainController.getSettings().getGateways().get(0);
        // The edit reconnects, and waiting for a session id makes sure the push registration below
        // is made under the new session.
        host.waitUntil("a new session", () -> gateway.getSessionId() != null, 30000);
        String session = gateway.getSessionId();
        host.waitUntil("push registered", () -> requests().contains("POST /session/" + session + "/push"), 30000);

        // The unregister path is built from that session and the current Firebase token, so it
        // matches only this gateway's registration.
        String unregister = "DELETE /session/" + session + "/push/" + FirebaseInstanceId.getInstance().getToken();
        // The number of info requests before the removal; if it grew, the removed gateway would
        // have been connected again.
        long infos = count(host, "GET /info");
        ui.contextMenu("Stand-in Gateway", R.id.removeGateway);
        // The confirmation shows the gateway's name and an explanation, and dismissing it carries
        // out the removal.
        assertEquals(ui.string(R.string.RemoveGateway, "Stand-in Gateway") + "|" + ui.string(R.string.RemoveGatewayExplanation), ui.dismissDialog());
        // Only the unreachable gateway remains, compared as the same object.
        assertEquals(Collections.singletonList(other), MainController.getSettings().getGateways());
        assertTrue(MainController.getSystemCatalog().getServersForGateway(gateway.getGid()).isEmpty());
        // The camera shown on the live screen before the removal is gone.
        assertEquals(Collections.emptyList(), SettingsScreens.camerasShown(live));
        host.waitUntil("push unregistered", () -> count(host, unregister) >= 1, 30000);
        // accepted: the registration task does not send it again, and the gateway is not connected anew
        nextTaskCycle(host);
        assertEquals(1, count(host, unregister));
        assertEquals(infos, count(host, "GET /info"));
        ui.waitFor(GatewayFragment.class);
        assertTrue(ui.rows().startsWith("Other Gateway|"));
        assertFalse(ui.rows().contains("Stand-in Gateway"));
    }

    /**
     * Wraps the checked exception so the method can be called from a waitUntil lambda.
     */
    private List<String> requests()
    {
        try
        {
            return host.gateway("requests 200");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
