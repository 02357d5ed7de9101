/*
 * Checks where the live screen's menus lead. Alarms with no gateway session opens the general
 * settings, and alarms with a session opens the alarm list. Settings followed by the settings'
 * next button returns to the video screen. The static helpers take the host and the video activity
 * as arguments and assert only on the activity the host shows on top.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.settings.GeneralSettingsFragment;
import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Settings and alarms opened from the video screens' menus, and the settings' next button back to the video screen. */
@RunWith(RobolectricTestRunner.class)
public class ShowScreensTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    static void assertGeneralSettings(AppHost host)
    {
        PreferenceBaseActivity settings = host.top(PreferenceBaseActivity.class);
        // The check is on the fragment in the content container, so a settings screen showing
        // another page fails.
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.preference_content_fragment_container) instanceof GeneralSettingsFragment);
    }

    /** Opens the settings from the screen's menu, then presses the settings' next button; the video screen must come back. */
    static void settingsAndNext(AppHost host, Activity video)
    {
        video.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        host.idle();
        assertGeneralSettings(host);
        host.top().findViewById(R.id.settings_2button_button2).performClick();
        host.idle();
        // Activities compare by identity here, so the video screen must be the same instance, kept
        // under the settings.
        assertEquals(video, host.top());
    }

    @Test
    public void menusOpenTheirScreensAndNextComesBack() throws Exception
    {
        host.launch();
        // A fresh launch shows settings first, and back leads to the live screen.
        host.waitUntil("first-run settings", () -> host.top() instanceof PreferenceBaseActivity, 10000);
        host.back();
        LiveVideoActivity live = host.top(LiveVideoActivity.class);
        live.onOptionsItemSelected(new RoboMenuItem(R.id.alarms)); // no gateway session: settings instead
        host.idle();
        assertGeneralSettings(host);
        host.back();

        // After connecting, the same menu item must lead to the alarm list instead of the
        // settings.
        host.connect();
        live.onOptionsItemSelected(new RoboMenuItem(R.id.alarms));
        host.idle();
        assertTrue(host.top() instanceof AlarmListingActivity);
        host.back();
        assertEquals(live, host.top());
        settingsAndNext(host, live);
    }
}
