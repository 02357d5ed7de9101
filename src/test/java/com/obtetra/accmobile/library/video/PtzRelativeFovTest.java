/*
 * Checks the field-of-view gestures on the PTZ screen. Each gesture must post one RelativePtzFov
 * command, whose rect in fractions of the view is compared edge by edge with an expected one,
 * within 0.03. fov waits for the n-th command and asserts that no extra one was sent. gesture
 * replays a one-finger touch track through the shared touch helper. The hint is dismissed with its
 * button first, and the screen must hide the direction pad and show zoom-out-full.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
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

import java.util.List;

/** PTZ on a camera with relative field of view: a tap centres the view, a dragged box zooms to it, 1x zooms out full. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PtzRelativeFovTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /** The last RelativePtzFov rect the gateway received, once there are n of them. */
    private double[] fov(int n) throws Exception
    {
        // n counts every command posted since the screen opened, so calls must go 1, 2, 3, 4 in
        // step with the gestures.
        host.waitUntil("fov command " + n, () -> { try { return RecordedPtzStart.bodies(host, "/ptz/cmd").size() >= n; } catch (Exception e) { return false; } }, 10000);
        List<String> sent = RecordedPtzStart.bodies(host, "/ptz/cmd");
        assertEquals(n, sent.size());
        JSONObject j = new JSONObject(sent.get(n - 1));
        assertEquals("RelativePtzFov", j.getString("cmd"));
        JSONObject r = j.getJSONObject("relativeFovPtzParams");
        return new double[] {r.getDouble("left"), r.getDouble("top"), r.getDouble("right"), r.getDouble("bottom")};
    }

    private static void assertRect(double[] expected, double[] actual)
    {
        // Edges are compared in the order left, top, right, bottom.
        for (int i = 0; i < 4; i++) assertEquals("edge " + i, expected[i], actual[i], 0.03);
    }

    /** One finger down at the first point, through the others, up at the last (fractions of the view). */
    private void gesture(View video, float... xy)
    {
        long t = SystemClock.uptimeMillis();
        RecordedPtzStart.touch(video, MotionEvent.ACTION_DOWN, t, xy[0], xy[1]);
        // Numbers after the first pair become moves spaced 20 ms per index step. For example, six
        // numbers give a down at t, moves at t+40 and t+80, and an up at t+120 at the last point.
        for (int i = 2; i < xy.length; i += 2) RecordedPtzStart.touch(video, MotionEvent.ACTION_MOVE, t + 20 * i, xy[i], xy[i + 1]);
        RecordedPtzStart.touch(video, MotionEvent.ACTION_UP, t + 20 * xy.length, xy[xy.length - 2], xy[xy.length - 1]);
        host.idle();
    }

    @Test
    public void tapCentresAndBoxZooms() throws Exception
    {
        Live1x1Activity live = RecordedPtzStart.fullScreen(host, "cam-lobby-ptz");
        RecordedPtzStart.select(host, live, R.id.ptz);
        host.top(PTZHintActivity.class).findViewById(R.id.hint_dismiss_button).performClick();
        host.idle();
        PTZActivity ptz = host.top(PTZActivity.class);
        assertEquals(View.INVISIBLE, ptz.findViewById(R.id.ptzDirectionButtons).getVisibility());
        assertEquals(View.VISIBLE, ptz.findViewById(R.id.buttonZoomOutFull).getVisibility());
        Viewport video = ptz.findViewById(R.id.viewport1x1);
        int before = RecordedPtzStart.steadyFrame(host, video);

        gesture(video, 0.75f, 0.5f);
        // A tap at (0.75, 0.5) moves a full-size box so that its centre is the tapped point.
        // Across, that gives 0.75-0.5=0.25 to 0.75+0.5=1.25, and down, 0 to 1.
        assertRect(new double[] {0.25, 0, 1.25, 1}, fov(1));
        int centred = RecordedPtzStart.steadyFrame(host, video);
        assertNotEquals(before, centred);

        gesture(video, 0.25f, 0.25f, 0.5f, 0.5f, 0.75f, 0.75f);
        // A drag from (0.25, 0.25) to (0.75, 0.75) asks for exactly that box.
        assertRect(new double[] {0.25, 0.25, 0.75, 0.75}, fov(2));
        assertNotEquals(centred, RecordedPtzStart.steadyFrame(host, video));

        // a drag under 20 pixels is a tap where the finger lifts
        float px = 1f / video.getWidth(), py = 1f / video.getHeight();
        // The finger ends 15 pixels off in each direction, under the 20-pixel limit, so the lift
        // point counts as a tap. That gives a full-width box, right = left + 1, with left just
        // above 0 (the 15-pixel offset as a fraction).
        gesture(video, 0.5f, 0.5f, 0.5f + 10 * px, 0.5f + 10 * py, 0.5f + 15 * px, 0.5f + 15 * py);
        double[] tap = fov(3);
        assertEquals(tap[0] + 1, tap[2], 1e-4);
        assertTrue(tap[0] > 0 && tap[0] < 0.1);

        RecordedPtzStart.touch(ptz.findViewById(R.id.buttonZoomOutFull), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 0.5f, 0.5f);
        RecordedPtzStart.touch(ptz.findViewById(R.id.buttonZoomOutFull), MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 0.5f, 0.5f);
        host.idle();
        // Zoom out full asks for a box 200 views wide, centred on the middle: -99.5 to 100.5 on
        // each axis.
        assertRect(new double[] {-99.5, -99.5, 100.5, 100.5}, fov(4));
    }
}
