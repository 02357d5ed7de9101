/*
 * Opens the PTZ screen for a PTZ camera and checks that leaving the presets list with Back sends
 * no command. It then lists the camera's presets and picks one. The pick must send exactly one
 * GotoPreset command carrying that preset's name and index, and the video must change.
 * RecordedPtzStart supplies the shared steps: the full-screen camera, menu selection, a steady
 * frame and the bodies posted to /ptz/cmd.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Presets from the PTZ screen's Presets button: the camera's presets from the gateway, the picked one sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetsTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void pickedPresetIsSentAndShown() throws Exception
    {
        Live1x1Activity live = RecordedPtzStart.fullScreen(host, "cam-lobby-ptz");
        RecordedPtzStart.select(host, live, R.id.ptz);
        // This camera shows the gesture hint first. Back dismisses it and leaves the PTZ screen on
        // top, as PtzHintTest checks.
        host.back();
        PTZActivity ptz = host.top(PTZActivity.class);
        Viewport video = ptz.findViewById(R.id.viewport1x1);
        // A frame value taken while the picture is steady. It is compared at the end to show that
        // the camera moved.
        int before = RecordedPtzStart.steadyFrame(host, video);

        // Back from the list sends nothing
        ptz.findViewById(R.id.presets).performClick();
        host.idle();
        assertTrue(host.top() instanceof PresetsActivity);
        host.back();
        assertTrue(host.top() instanceof PTZActivity);

        ptz.findViewById(R.id.presets).performClick();
        host.idle();
        ListView list = ((PresetsActivity) host.top()).getListView();
        List<String> names = new ArrayList<>();
        // Each row is a TextView, so its text is the preset's name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        assertEquals(List.of("Entrance", "Reception", "Overview"), names);
        // Position 1 is Reception, the second row. The command below carries index 2 for it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        host.idle();
        assertTrue(host.top() instanceof PTZActivity);
        // Waits for the first body at /ptz/cmd, and a failed read counts as not yet.
        host.waitUntil("preset sent", () -> { try { return !RecordedPtzStart.bodies(host, "/ptz/cmd").isEmpty(); } catch (Exception e) { return false; } }, 10000);
        // Exactly one body was sent, so the earlier Back sent nothing.
        assertEquals(List.of("{\"cmd\":\"GotoPreset\",\"gotoPresetParams\":{\"index\":2,\"name\":\"Reception\"}}"), RecordedPtzStart.bodies(host, "/ptz/cmd"));
        assertNotEquals(before, RecordedPtzStart.steadyFrame(host, video));
    }
}
