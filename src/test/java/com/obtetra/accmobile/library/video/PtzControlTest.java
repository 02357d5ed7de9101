/*
 * Drives the PTZ direction pad and zoom buttons and checks that the gateway gets a move on each
 * press and a stop on each release, in order. commands turns the posted JSON bodies into short
 * strings such as "MovePanTilt Up 0.80" or "StopZoom". press touches a button, waits until the
 * gateway has the move, optionally holds, then releases and waits until the gateway has the stop.
 * This keeps every pair in a fixed sequence for the final comparison. Zoom-out-full and presets
 * stay hidden for this camera.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PTZ control with the direction pad and zoom buttons (a camera without relative field of view). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PtzControlTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /** The PTZ commands the gateway received, as "cmd" or "cmd param". */
    static List<String> commands(AppHost host) throws Exception
    {
        List<String> found = new ArrayList<>();
        for (String body : RecordedPtzStart.bodies(host, "/ptz/cmd"))
        {
            JSONObject j = new JSONObject(body);
            // Picks the pan-tilt params, else the zoom params. The "-" lookup returns null unless
            // a body has that key, which leaves a bare cmd such as "StopPanTilt".
            JSONObject p = j.optJSONObject(j.has("movePanTiltParams") ? "movePanTiltParams" : j.has("moveZoomParams") ? "moveZoomParams" : "-");
            // Locale.ROOT keeps a dot as the decimal mark, so a velocity of 0.8 prints as 0.80
            // under any device locale.
            found.add(j.getString("cmd") + (p == null ? "" : " " + (p.has("ZoomIn") ? p.get("ZoomIn") : p.get("panTiltDirection") + String.format(java.util.Locale.ROOT, " %.2f", p.getDouble("velocity")))));
        }
        return found;
    }

    /** Press, hold until the gateway has the command (and holdMs more), release (or the system cancels the touch), wait for the gateway to have the stop. */
    static void press(AppHost host, View button, long holdMs, int release) throws Exception
    {
        // sent counts the commands already received, so the first wait looks for one more (the
        // move) and the second for two more (the stop).
        int sent = commands(host).size();
        long t = SystemClock.uptimeMillis();
        // The touch lands at the button's centre, half its width and half its height.
        RecordedPtzStart.touch(button, MotionEvent.ACTION_DOWN, t, 0.5f, 0.5f);
        host.waitUntil("command sent", () -> { try { return commands(host).size() > sent; } catch (Exception e) { return false; } }, 10000);
        if (holdMs > 0) host.run(holdMs);
        // release is ACTION_UP or ACTION_CANCEL, stamped 100 ms after the press.
        RecordedPtzStart.touch(button, release, t + 100, 0.5f, 0.5f);
        host.waitUntil("stop sent", () -> { try { return commands(host).size() > sent + 1; } catch (Exception e) { return false; } }, 10000);
    }

    @Test
    public void padAndZoomButtonsMoveTheCameraWhilePressed() throws Exception
    {
        Live1x1Activity live = RecordedPtzStart.fullScreen(host, "cam-dock");
        RecordedPtzStart.select(host, live, R.id.ptz);
        PTZActivity ptz = host.top(PTZActivity.class);
        assertEquals(View.VISIBLE, ptz.findViewById(R.id.buttonNE).getVisibility());
        assertEquals(View.INVISIBLE, ptz.findViewById(R.id.buttonZoomOutFull).getVisibility());
        assertEquals(View.INVISIBLE, ptz.findViewById(R.id.presets).getVisibility());
        Viewport video = ptz.findViewById(R.id.viewport1x1);
        int before = RecordedPtzStart.steadyFrame(host, video);

        int[] pad = {R.id.buttonN, R.id.buttonNE, R.id.buttonE, R.id.buttonSE, R.id.buttonS, R.id.buttonSW, R.id.buttonW, R.id.buttonNW};
        // Only the east button is held an extra 700 ms. The expected list still has one move and
        // one stop for it, so holding longer sends no repeat.
        for (int id : pad) press(host, ptz.findViewById(id), id == R.id.buttonE ? 700 : 0, MotionEvent.ACTION_UP);
        press(host, ptz.findViewById(R.id.buttonZoomIn), 0, MotionEvent.ACTION_UP);
        // Zoom out ends with a cancelled touch. It must still send StopZoom and clear the pressed
        // state.
        press(host, ptz.findViewById(R.id.buttonZoomOut), 0, MotionEvent.ACTION_CANCEL);
        assertFalse(ptz.findViewById(R.id.buttonZoomOut).isPressed());
        List<String> expected = new ArrayList<>();
        // Pad order N, NE, E, SE, S, SW, W, NW maps to these direction names, each at velocity
        // 0.80 and followed by StopPanTilt.
        for (String d : new String[] {"Up", "UpRight", "Right", "DownRight", "Down", "DownLeft", "Left", "UpLeft"})
            expected.addAll(Arrays.asList("MovePanTilt " + d + " 0.80", "StopPanTilt"));
        // ZoomIn is true for zoom in and false for zoom out.
        expected.addAll(Arrays.asList("MoveZoom true", "StopZoom", "MoveZoom false", "StopZoom"));
        assertEquals(expected, commands(host));
        assertNotEquals(before, RecordedPtzStart.steadyFrame(host, video));

        RecordedPtzStart.select(host, ptz, R.id.done);
        assertTrue(host.top() instanceof Live1x1Activity);
    }
}
