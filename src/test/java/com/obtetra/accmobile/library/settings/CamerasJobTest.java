/*
 * Drives the app end to end against a local gateway, using AppHost to start the app and the
 * gateway and SettingsScreens to tap, read and wait on the settings screens. It walks from login
 * down to North Site's cameras, checks the thumbnail requests and an icon change sent by the
 * gateway, then leaves for the live screen and fills one viewport from the list. host.gateway
 * sends text commands to the gateway and also returns its request log. Each step waits for its
 * screen before acting, because loading and network work finish later.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.video.Viewport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The cameras list: each camera with its thumbnail from the gateway (a red X once it is inactive); a tap puts the
 * camera into the empty viewport the user chose on the live screen and returns there.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasJobTest
{
    /**
     * JUnit builds a new instance for each test, so every test gets its own AppHost and
     * SettingsScreens, and tearDown closes the host.
     */
    private final AppHost host = new AppHost();
    private final SettingsScreens ui = new SettingsScreens(host);

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void listsCamerasWithThumbnailsAndFillsTheChosenViewport() throws Exception
    {
        host.startGateway(true, null, null);
        ui.addGateway(host.port, null);
        ui.logInBoth();
        ui.tapRow("North Site");
        ui.waitFor(ServerResourcesFragment.class);
        // The row is found by its formatted text, so the count 3 has to match the number of
        // cameras the gateway reports for this server.
        ui.tapRow(ui.string(R.string.ServerStatusConnectedCameras, 3));
        ui.waitFor(CamerasFragment.class);
        // rows() writes each row as title|subtitle plus a newline, so these camera rows have empty
        // subtitles.
        assertEquals("Front Door|\nLobby PTZ|\nParking (live only)|\n", ui.rows());
        int w = (int) host.app().getResources().getDimension(R.dimen.camera_thumbnail_width);
        int h = (int) host.app().getResources().getDimension(R.dimen.camera_thumbnail_height);
        // thumbnail() builds a fresh row view on each call, so the condition sees whatever image
        // the adapter holds at that moment.
        host.waitUntil("thumbnails", () -> thumbnail("Lobby PTZ") != null && thumbnail("Parking (live only)") != null, 20000);
        assertEquals(w, thumbnail("Lobby PTZ").getBitmap().getWidth());
        assertEquals(h, thumbnail("Lobby PTZ").getBitmap().getHeight());
        // The thumbnail request has to crop from the origin and ask for exactly the pixel size
        // read from the dimensions above.
        assertTrue(host.gateway("requests 100").stream().anyMatch(r -> r.startsWith("GET /server/srv-north/cam/cam-lobby-ptz/image?")
                && r.contains("&x=0&y=0&w=" + w + "&h=" + h + "&q=")));
        host.gateway("camera cam-front-door away");
        // No reload happens here: the list has to swap the icon when the gateway reports the
        // camera away.
        host.waitUntil("a red X", () -> ui.rowIconIs("Front Door", R.drawable.red_x), 20000);

        ui.press(R.id.settings_2button_button2);
        LiveVideoActivity live = host.top(LiveVideoActivity.class);
        shadowOf(live).clickMenuItem(R.id.edit);
        host.idle();
        List<Viewport> viewports = SettingsScreens.viewports(live);
        assertEquals(6, viewports.size());
        // Edit mode shows six viewports, and index 4, the fifth, is the one the cameras list must
        // fill.
        Viewport chosen = viewports.get(4);
        tap(live, chosen);
        ui.waitFor(CamerasFragment.class);
        ui.tapRow("Lobby PTZ");
        // Picking a camera returns to the same live activity instance and closes the settings
        // activity.
        assertTrue(host.top() == live);
        assertFalse(host.has(PreferenceBaseActivity.class));
        assertEquals("Lobby PTZ", chosen.getStream().getCamera().getName());
        assertEquals(1, SettingsScreens.camerasShown(live).size());
        assertEquals(0, SettingsScreens.rowReceivers());
    }

    /**
     * Finds the row's position by title and asks the adapter for a new row view with no view to
     * reuse. It returns null when the icon holds any drawable other than a bitmap.
     */
    private BitmapDrawable thumbnail(String title)
    {
        ListView list = ui.content().getView().findViewById(android.R.id.list);
        ImageView icon = list.getAdapter().getView(ui.position(title), null, list).findViewById(R.id.cell_row_icon);
        return icon.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) icon.getDrawable() : null;
    }

    private void tap(LiveVideoActivity live, Viewport target)
    {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // Aims at the centre of the viewport. For example, a viewport at (0, 300) that is 200 by
        // 150 is tapped at (100, 375).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, count as a tap, and idle() then runs
        // the work the tap posted.
        live.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }
}
