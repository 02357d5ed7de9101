package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About, from the live screen's menu: the app's version and the support texts. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void showsTheVersionAndSupportTexts() throws Exception
    {
        host.launch();
        // Launching here ends on the settings screen; back returns to the live screen, whose menu
        // has About.
        host.waitUntil("settings", () -> host.top() instanceof PreferenceBaseActivity, 10000);
        host.back();
        shadowOf(host.top(LiveVideoActivity.class)).clickMenuItem(R.id.about);
        host.idle();
        About about = host.top(About.class);
        String version = host.app().getPackageManager().getPackageInfo(host.app().getPackageName(), 0).versionName;
        // Pins the versionName the test build reports, so the comparison below checks a known
        // value.
        assertEquals("1.0.0", version);
        assertEquals(version, text(about, R.id.version));
        assertEquals(host.app().getString(R.string.Copyright), text(about, R.id.copyright));
        assertEquals(host.app().getString(R.string.SupportWebsite), text(about, R.id.website));
        assertEquals(host.app().getString(R.string.SupportAddress), text(about, R.id.email));
    }

    /**
     * Reads the text of a TextView on the About screen by its id.
     */
    private static String text(About about, int id)
    {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
