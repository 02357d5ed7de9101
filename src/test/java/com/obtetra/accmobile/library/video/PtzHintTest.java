/*
 * Opens PTZ for a camera with relative field of view and checks that the gesture hint comes up
 * above an already open PTZ screen. Back on the hint sets the settings flag that it was shown.
 * After leaving PTZ with Done, the next opening goes straight to the PTZ screen.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The gesture hint over PTZ on a relative field of view camera: shown until dismissed once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PtzHintTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void hintShowsUntilDismissedOnce() throws Exception
    {
        Live1x1Activity live = RecordedPtzStart.fullScreen(host, "cam-lobby-ptz");
        RecordedPtzStart.select(host, live, R.id.ptz);
        assertTrue(host.top() instanceof PTZHintActivity);
        // The PTZ screen is already on the stack underneath the hint.
        assertTrue(host.has(PTZActivity.class));
        host.back();
        // Back alone, without the dismiss button, records the hint as shown.
        assertTrue(MainController.getSettings().getDisplayedGesturePtzHint());
        PTZActivity ptz = host.top(PTZActivity.class);
        RecordedPtzStart.select(host, ptz, R.id.done);
        assertTrue(host.top() instanceof Live1x1Activity);
        // The second opening skips the hint because the flag is set.
        RecordedPtzStart.select(host, host.top(), R.id.ptz);
        assertTrue(host.top() instanceof PTZActivity);
    }
}
