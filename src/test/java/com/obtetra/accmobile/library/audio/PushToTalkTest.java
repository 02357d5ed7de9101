/*
 * Drives push-to-talk end to end: a tone source replaces the microphone, the test opens a camera's
 * single view from a 1x2 grid, and it presses and releases the mic button with synthetic touches.
 * The gateway's byte count for the camera, read through audioBytes, is compared with the shared
 * samples counter that the tone advances, so what was spoken and what arrived can be matched
 * exactly. Level bar margins are sampled by drawing the window. A second camera without audio out
 * checks that the mic control is hidden.
 */
package com.obtetra.accmobile.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.GridPages;
import com.obtetra.accmobile.library.video.Layout;
import com.obtetra.accmobile.library.video.Live1x1Activity;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.video.Viewport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushToTalkTest
{
    private final AppHost host = new AppHost();
    /**
     * Number of 16-bit samples the tone has produced so far; the expected u-law byte count is
     * derived from it.
     */
    private final AtomicLong samples = new AtomicLong();

    @After
    public void tearDown()
    {
        // Clears the recording source set by the test so it does not carry over to later tests.
        ShadowAudioRecord.clearSource();
        host.close();
    }

    /** The microphone: a 440 Hz tone at half scale, 16-bit mono at 44.1 kHz, given at the pace it is spoken. */
    private final ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource()
    {
        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking)
        {
            // Writes one 16-bit sample per two bytes, low byte first, and advances the shared
            // counter once for each sample.
            for (int i = 0; i + 1 < size; i += 2)
            {
                short s = (short) (16384 * Math.sin(2 * Math.PI * 440 * samples.getAndIncrement() / 44100.0));
                buffer[offset + i] = (byte) s;
                buffer[offset + i + 1] = (byte) (s >> 8);
            }
            // Sleeps for the time the bytes take to play: 44100 samples/s times 2 bytes is 88200
            // bytes/s, so a 4410-byte read waits 50 ms; an interrupt ends the read with 0 bytes.
            try { Thread.sleep(size * 1000L / 88200); } catch (InterruptedException e) { return 0; }
            return size;
        }
    };

    private List<String> gateway(String line)
    {
        // Turns the checked exception into an AssertionError, so this can run inside waitUntil
        // lambdas.
        try { return host.gateway(line); } catch (Exception e) { throw new AssertionError(e); }
    }

    private long audioBytes()
    {
        // Reads the first reply line for the front-door camera as the number of audio bytes it has
        // received.
        return Long.parseLong(gateway("audio cam-front-door").get(0));
    }

    private Live1x1Activity open(Viewport vp)
    {
        // The double tap only lands once the viewport shows a frame; idle then lets the single
        // view start before it is fetched from the top.
        host.waitUntil("frame in the grid", () -> GridPages.showsFrame(vp), 30000);
        GridPages.doubleTap(vp);
        host.idle();
        return host.top(Live1x1Activity.class);
    }

    private static void touch(View button, int action)
    {
        // Down time and event time are the same, and the point is the button's centre, so the
        // touch falls inside the view.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    /** The left level bar's margin once the screen is drawn (drawing runs the bars' animations). */
    private static int margin(View bar, Live1x1Activity one)
    {
        View screen = one.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return ((LinearLayout.LayoutParams) bar.getLayoutParams()).leftMargin;
    }

    @Test
    public void holdingTheMicSendsTheToneToTheCameraAsULaw() throws Exception
    {
        // Set before connecting, so any capture the app opens reads the tone.
        ShadowAudioRecord.setSource(tone);
        host.connect();
        GridPages.store(Layout.LayoutTypes_t.type1x2, "cam-front-door", "cam-lobby-ptz");
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        List<Viewport> vps = GridPages.viewports(live, 0);

        Live1x1Activity one = open(vps.get(0));
        View mic = one.findViewById(R.id.mic_utility_view);
        host.waitUntil("mic shown", () -> mic.getVisibility() == View.VISIBLE, 20000);
        View button = mic.findViewById(R.id.mic_button), bar = mic.findViewById(R.id.mic_left_bar);
        host.screenshot("mic-idle");
        // Margin with the mic idle: the reference the bars must leave and come back to.
        int rest = margin(bar, one);
        assertEquals(0, audioBytes());

        // the meter asks for frames all the time: let them come at the looper's pace, not one clock step each
        ShadowChoreographer.setPaused(true);
        touch(button, MotionEvent.ACTION_DOWN); // a device without a microphone says so and sends nothing
        host.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(one.getString(R.string.AudioInputRouteError), shadowOf(alert).getMessage().toString());
        // Dismissing the alert before the release matches a user answering it mid-press.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        touch(button, MotionEvent.ACTION_UP);
        host.run(300);
        assertEquals(0, audioBytes());

        // With the microphone feature reported, the same press now starts a capture.
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        touch(button, MotionEvent.ACTION_DOWN);
        host.waitUntil("audio at the gateway", () -> audioBytes() > 0, 20000);
        // A margin below the resting value means the bars have moved inward.
        host.waitUntil("level bars move in from the sides", () -> margin(bar, one) < rest, 10000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        host.screenshot("mic-held");
        long held = audioBytes();
        host.waitUntil("more audio while held", () -> audioBytes() > held, 10000);
        // a second press while held goes on recording; a release and a press at once leave one capture running
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(MainController.getAudioInput().isRecording());
        touch(button, MotionEvent.ACTION_UP);
        touch(button, MotionEvent.ACTION_DOWN);
        host.run(600);
        // Exactly one recorder thread must exist after the overlapping release and press.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AudioRecorder Thread")).count());

        touch(button, MotionEvent.ACTION_UP);
        // every 44.1 kHz sample the microphone gave arrives as one 8 kHz u-law byte, and then no more
        host.waitUntil("all audio at the gateway", () -> audioBytes() == samples.get() * 8000 / 44100, 20000);
        // After release the tone is no longer read, so its counter stays still over 600 ms.
        long spoken = samples.get();
        host.run(600);
        assertEquals(spoken, samples.get());
        // Integer division floors the ratio: 88200 samples give 16000 bytes, and 44101 give 8000.
        assertEquals(spoken * 8000 / 44100, audioBytes());
        host.waitUntil("level bars back at rest", () -> margin(bar, one) == rest, 10000);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        host.back();
        Live1x1Activity silent = open(vps.get(1)); // no audio out on this camera
        // The app probes the lobby camera's audio endpoint; the search covers the last 50
        // requests.
        host.waitUntil("audio probe", () -> GridPages.indexOf(gateway("requests 50"), "POST /server/srv-north/cam/cam-lobby-ptz/audio") >= 0, 20000);
        host.run(300);
        // Without audio out the mic control is GONE, not merely invisible.
        assertEquals(View.GONE, silent.findViewById(R.id.mic_utility_view).getVisibility());
    }
}
