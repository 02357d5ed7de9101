package com.obtetra.accmobile.library;

import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app's own Application and launcher under the Robolectric host. On a first run with no gateway the
 * launcher leads to the live screen, which opens Settings. Screenshots of each screen go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void launcherLeadsToTheLiveScreenThenSettings() throws Exception
    {
        host.launch();
        assertTrue(host.has(LiveVideoActivity.class));
        host.waitUntil("settings", () -> host.top() instanceof PreferenceBaseActivity, 10000);
        host.screenshot("settings-first-run");
        host.back();
        host.waitUntil("live screen", () -> host.top() instanceof LiveVideoActivity, 10000);
        host.screenshot("live-empty");
    }
}
