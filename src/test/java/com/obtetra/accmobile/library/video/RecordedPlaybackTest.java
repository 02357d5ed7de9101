/*
 * Opens the recorded screen from a full-screen live camera. After each control press it checks
 * both the labels the screen shows and the JSON bodies the gateway received for its play stream
 * group. Label checks come right after a click, because the click helper idles the host first,
 * while frame timestamps and gateway bodies arrive asynchronously and are polled with waitUntil.
 * The second test clears the selected camera and starts each camera screen directly, expecting
 * every one of them to finish.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Recorded playback from the full-screen camera's Recorded menu, against the stand-in's play group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordedPlaybackTest
{
    private final AppHost host = new AppHost();
    /**
     * No time zone is set, so labels parse in the JVM's default zone, and stamp() matches an epoch
     * value from the settings only if the screen formats in that same zone. The two spaces between
     * date and time must match the label text.
     */
    private final SimpleDateFormat shown = new SimpleDateFormat("yy-MM-dd  HH:mm:ss.SSS");
    private RecordedVideoActivity rec;

    @After
    public void tearDown()
    {
        host.close();
    }

    private long stamp() throws Exception
    {
        // Throws ParseException while the label does not fit the pattern; the waitUntil lambdas
        // below catch it and answer false, so such a label just means keep polling.
        return shown.parse(((TextView) rec.findViewById(R.id.recTimestamp)).getText().toString()).getTime();
    }

    private String speed()
    {
        return ((TextView) rec.findViewById(R.id.seekSpeed)).getText().toString();
    }

    private void click(int id)
    {
        // performClick runs the listener synchronously, and idle then runs posted work, so label
        // asserts can follow directly.
        rec.findViewById(id).performClick();
        host.idle();
    }

    private void waitForBody(String body)
    {
        // The lambda may not throw checked exceptions, so a failed read is rethrown unchecked. The
        // trailing slash matches only posts to an existing group's path, not the creation post to
        // /streamGroup. Bodies match as exact strings, so the key order and number format of the
        // app's JSON are part of the check.
        host.waitUntil(body, () -> {
            try { return RecordedPtzStart.bodies(host, "/streamGroup/").contains(body); } catch (Exception e) { throw new IllegalStateException(e); }
        }, 10000);
    }

    @Test
    public void playPauseSeekAndStepShowTheGatewaysTime() throws Exception
    {
        Live1x1Activity live = RecordedPtzStart.fullScreen(host, "cam-lobby-ptz");
        // Read before the Recorded menu is chosen, because playback must start at this time.
        long start = MainController.getSettings().getRecordedVideoDateTime().getTime();
        RecordedPtzStart.select(host, live, R.id.recorded);
        rec = host.top(RecordedVideoActivity.class);
        // The progress indicator over the timestamp going GONE is taken as the first recorded
        // frame having been shown.
        host.waitUntil("first recorded frame", () -> rec.findViewById(R.id.recTimestampProgress).getVisibility() == View.GONE, 20000);
        // UTC with milliseconds and a literal Z, the form the expected body carries.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // No trailing slash here, so this finds the group creation body that precedes the updates.
        assertTrue(RecordedPtzStart.bodies(host, "/streamGroup").contains("{\"mode\":\"play\"}"));
        // Speed 0 and step 0 with an explicit time: a paused seek to the start.
        waitForBody("{\"speed\":0,\"step\":0,\"time\":\"" + iso.format(new Date(start)) + "\"}");
        assertEquals(start, stamp());
        // While paused, the speed label holds one space, not an empty string.
        assertEquals(" ", speed());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.stepForward).getVisibility());

        // paused: one frame forward, then back
        click(R.id.stepForward);
        host.waitUntil("one frame later", () -> { try { return stamp() > start; } catch (Exception e) { return false; } }, 10000);
        // The year-1 time asks for no seek: GatewayStandIn's parseTime gives null for it, so the
        // group moves on from its current position by the step.
        waitForBody("{\"speed\":0,\"step\":1,\"time\":\"0001-01-01T00:00:00\"}");
        click(R.id.stepBack);
        // With 200 ms per step, one step forward and one back give start + 200 - 200 = start. A
        // paused group gains nothing as wall time passes, so exact equality holds.
        host.waitUntil("one frame back", () -> { try { return stamp() == start; } catch (Exception e) { return false; } }, 10000);

        // play at 1x, then forward by powers of two up to the gateway's maximum of 8
        click(R.id.play);
        assertEquals("1x", speed());
        // Step buttons show only while paused.
        assertEquals(View.GONE, rec.findViewById(R.id.stepForward).getVisibility());
        // More than half a second past start shows that playback is running, not just one more
        // frame.
        host.waitUntil("playing", () -> { try { return stamp() > start + 500; } catch (Exception e) { return false; } }, 10000);
        for (String s : new String[] {"2x", "4x", "8x", "8x"})
        {
            click(R.id.forward);
            assertEquals(s, speed());
        }
        waitForBody("{\"speed\":8,\"step\":0,\"time\":\"0001-01-01T00:00:00\"}");
        List<String> sent = RecordedPtzStart.bodies(host, "/streamGroup/");
        // indexOf equals lastIndexOf only if the speed-8 body was posted once, so a press at the
        // maximum sends no repeat. The wait above already proved the body is present.
        assertEquals(sent.indexOf("{\"speed\":8,\"step\":0,\"time\":\"0001-01-01T00:00:00\"}"), sent.lastIndexOf("{\"speed\":8,\"step\":0,\"time\":\"0001-01-01T00:00:00\"}"));

        // pause, play again at 1x, then rewind to -1x: the time shown runs backwards
        click(R.id.pause);
        // Pausing also clears the speed label.
        assertEquals(" ", speed());
        click(R.id.play);
        click(R.id.rewind);
        // Rewind from 1x goes straight to -1x.
        assertEquals("-1x", speed());
        waitForBody("{\"speed\":-1,\"step\":0,\"time\":\"0001-01-01T00:00:00\"}");
        host.run(700);
        long before = stamp();
        // before is sampled once, and the shown time must then fall more than 300 ms below it.
        host.waitUntil("playing backwards", () -> { try { return stamp() < before - 300; } catch (Exception e) { return false; } }, 10000);
        // The settings' recorded date-time follows the time shown, not the time playback started
        // from.
        assertEquals(stamp(), MainController.getSettings().getRecordedVideoDateTime().getTime());

        RecordedPtzStart.select(host, rec, R.id.done);
        // Done returns to the full-screen live screen and finishes the recorded screen rather than
        // leaving it underneath.
        assertTrue(host.top() instanceof Live1x1Activity);
        assertFalse(host.has(RecordedVideoActivity.class));
    }

    /** A camera screen opened with no camera selected (as after the process was ended) goes back to the grid. */
    @Test
    public void screensOpenedWithNoCameraGoBackToTheGrid()
    {
        MainController.getInstance().setSelected1x1VideoParams(null);
        for (Class<? extends Activity> screen : List.of(RecordedVideoActivity.class, PTZActivity.class, Live1x1Activity.class, Layout1x1Activity.class))
        {
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from the application
            // context.
            host.app().startActivity(new Intent(host.app(), screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            host.idle();
            assertFalse(host.has(screen));
            // After the first pass the grid already exists, so later passes check that it stays
            // while each screen finishes.
            assertTrue(host.has(LiveVideoActivity.class));
        }
    }
}
