/*
 * Checks opening a grid camera full screen by double-tap and closing it the same way. It covers
 * the zoom animations, a frame as wide as the window, and menu items that depend on the camera.
 * open waits for a grid frame, double-taps, waits for a full-size frame and checks that the same
 * camera is shown. menu builds a fresh menu on each call through the create and prepare callbacks,
 * so item visibility reflects the camera now shown. Native graphics mode lets real frames be drawn
 * and measured.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Live1x1Test
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /** Double-taps the grid viewport and returns the full-screen camera once it shows frames. */
    private Live1x1Activity open(LiveVideoActivity live, Viewport vp)
    {
        host.waitUntil("frame in the grid", () -> GridPages.showsFrame(vp), 30000);
        GridPages.doubleTap(vp);
        host.idle();
        Live1x1Activity one = host.top(Live1x1Activity.class);
        Viewport full = one.findViewById(R.id.viewport1x1);
        host.waitUntil("full-size frames", () -> GridPages.showsFrame(full), 30000);
        // The frame's width equals the window's decor view width, so the picture is scaled to the
        // full window rather than kept at grid-cell size.
        assertEquals(one.getWindow().getDecorView().getWidth(), GridPages.frame(full).getWidth());
        // The names are compared, not the streams, because the full-screen view holds its own
        // stream of the same camera.
        assertEquals(vp.getStream().getCamera().getName(), full.getStream().getCamera().getName());
        return one;
    }

    private static Menu menu(Live1x1Activity one)
    {
        // Both callbacks run in Android's order, so an item that prepare hides shows as hidden
        // here.
        Menu menu = new RoboMenu(one);
        one.onCreateOptionsMenu(menu);
        one.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void doubleTapOpensTheCameraFullScreenWithItsMenu() throws Exception
    {
        host.connect();
        GridPages.store(Layout.LayoutTypes_t.type2x2, "cam-lobby-ptz", "cam-parking-live");
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        List<Viewport> vps = GridPages.viewports(live, 0);
        GridPages.doubleTap(vps.get(2)); // an empty viewport opens nothing
        host.idle();
        assertEquals(live, host.top());

        Live1x1Activity one = open(live, vps.get(0));
        // Opening from the top-left cell, index 0, uses the left-top zoom-up enter animation.
        assertEquals(R.anim.zoom_up_enter_left_top, shadowOf(live).getPendingTransitionEnterAnimationResourceId());
        host.screenshot("live-1x1");
        // cam-lobby-ptz offers both recorded video and PTZ. cam-parking-live, opened later, offers
        // neither.
        assertTrue(menu(one).findItem(R.id.recorded).isVisible());
        assertTrue(menu(one).findItem(R.id.ptz).isVisible());
        ShowScreensTest.settingsAndNext(host, one);
        // A double-tap on the full-screen view closes it, with the zoom-down animation checked
        // below.
        GridPages.doubleTap(one.findViewById(R.id.viewport1x1));
        host.idle();
        assertEquals(live, host.top());
        assertEquals(R.anim.zoom_down_enter, shadowOf(one).getPendingTransitionEnterAnimationResourceId());

        one = open(live, vps.get(1));
        assertFalse(menu(one).findItem(R.id.recorded).isVisible());
        assertFalse(menu(one).findItem(R.id.ptz).isVisible());
        host.back();
        assertEquals(live, host.top());
    }
}
