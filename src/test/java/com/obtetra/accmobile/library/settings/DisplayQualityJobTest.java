/*
 * Sets both display quality choices on the general settings screen, then follows a newly connected
 * gateway down to a cameras list and reads the quality parameter of the image requests. It reads
 * them first on Wi-Fi and then after the Wi-Fi network is reported down. At the end it backs out
 * to the settings screen to show the choices were kept. summaries reads the two preference
 * summaries, and imageRequestsAsk searches the gateway's request log.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Display quality on the settings screen: the Wi-Fi and mobile choices are kept, and image requests ask for the JPEG
 * quality of the network in use.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayQualityJobTest
{
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void theChosenQualityIsKeptAndAskedForByImageRequests() throws Exception
    {
        host.startGateway(true, null, null);
        host.launch();
        GeneralSettingsFragment general = ui.waitFor(GeneralSettingsFragment.class);
        // These are the defaults: High on Wi-Fi and Medium on mobile.
        assertEquals(ui.string(R.string.NetworkSettingsHigh) + "|" + ui.string(R.string.NetworkSettingsMedium), summaries(general));
        ui.choose("WifiDisplayQualityPref", ui.string(R.string.NetworkSettingsLow));
        ui.choose("ThreeGDisplayQualityPref", ui.string(R.string.NetworkSettingsMaximum));
        assertEquals(ui.string(R.string.NetworkSettingsLow) + "|" + ui.string(R.string.NetworkSettingsMaximum), summaries(general));

        // A gateway connects while this screen stays: its Gateways entry now leads to the list.
        host.connect();
        ui.tapPreference("GatewaysPref");
        ui.waitFor(GatewayFragment.class);
        ui.tapRow("Stand-in Gateway");
        ui.waitForRow("North Site|" + ui.string(R.string.ServerStatusConnectedCameras, 3));
        ui.tapRow("North Site");
        ui.waitFor(ServerResourcesFragment.class);
        ui.tapRow(ui.string(R.string.ServerStatusConnectedCameras, 3));
        ui.waitFor(CamerasFragment.class);
        // The Low choice for Wi-Fi must show up as the quality at the end of the image requests.
        host.waitUntil("thumbnails at Wi-Fi quality", () -> imageRequestsAsk("&q=3"), 20000);

        ConnectivityManager connectivity = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as disconnected through the Robolectric shadow, so later requests must use
        // the mobile choice.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The list is left and opened again so that new thumbnail requests are sent under the
        // changed network.
        ui.press(R.id.settings_2button_button1);
        ui.waitFor(ServerResourcesFragment.class);
        ui.tapRow(ui.string(R.string.ServerStatusConnectedCameras, 3));
        ui.waitFor(CamerasFragment.class);
        host.waitUntil("thumbnails at mobile quality", () -> imageRequestsAsk("&q=10"), 20000);

        // Four steps back return through the cameras list, the resources, the servers and the
        // gateways to the general settings.
        for (int k = 0; k < 4; k++) host.back();
        assertEquals(ui.string(R.string.NetworkSettingsLow) + "|" + ui.string(R.string.NetworkSettingsMaximum),
                summaries(ui.waitFor(GeneralSettingsFragment.class)));
    }

    private static String summaries(GeneralSettingsFragment general)
    {
        return general.findPreference("WifiDisplayQualityPref").getSummary() + "|" + general.findPreference("ThreeGDisplayQualityPref").getSummary();
    }

    /**
     * Returns true as soon as any image request ends with the given text. endsWith makes the
     * quality the last parameter and the whole value: "...&q=30" does not match "&q=3". Earlier
     * requests stay in the log, which is why the second wait looks for a value the first could not
     * have produced. The checked exception from host.gateway is rethrown unchecked so the method
     * can run inside a waitUntil lambda.
     */
    private boolean imageRequestsAsk(String quality)
    {
        try
        {
            return host.gateway("requests 100").stream().filter(r -> r.contains("/image?")).anyMatch(r -> r.endsWith(quality));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
