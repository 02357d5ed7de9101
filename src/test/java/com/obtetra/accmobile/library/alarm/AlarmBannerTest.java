package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Job 4: with active alarms the live screen's page dots flash; a new activation slides the banner in; its button moves to
 * the next queued alarm, a swipe dismisses it with the queue, a tap opens the alarm's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmBannerTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void newActivationsShowInTheBannerWhichAdvancesDismissesAndOpensTheDetail() throws Exception
    {
        host.connect();
        host.waitUntil("the gateway's alarms", () -> MainController.getSystemCatalog().getAlarms().size() == 3, 20000);
        // Animations advance with the clock, as on a device (the host's animators play an endless repeat once).
        ShadowChoreographer.setPaused(true);
        host.launch();
        LiveVideoActivity live = host.top(LiveVideoActivity.class);
        TextView dots = live.findViewById(R.id.pageDots);
        assertEquals(live.getResources().getColor(R.color.notification_banner_red), ((ColorDrawable) dots.getBackground()).getColor());
        host.waitUntil("the dots flashing", () -> dots.getAlpha() < 0.9f, 20000);

        NotificationBanner banner = live.findViewById(R.id.notification_banner);
        TextView text = banner.findViewById(R.id.textView1);
        host.gateway("alarm alm-lobby-motion");
        host.waitUntil("the banner", () -> text.getText().toString().equals("Lobby motion after hours") && banner.getTranslationY() < 0, 20000);

        host.gateway("alarm alm-door-forced");
        host.waitUntil("a queued alarm", () -> !NotificationBannerManager.getInstance().isNotificationQueueEmpty(), 20000);
        banner.findViewById(R.id.button1).performClick();
        host.idle();
        assertEquals("Front door forced", text.getText().toString());

        host.gateway("alarm alm-gate-access");
        host.waitUntil("a queued alarm", () -> !NotificationBannerManager.getInstance().isNotificationQueueEmpty(), 20000);
        touch(banner, text.getRight() - 2, text.getLeft() + 2);
        host.waitUntil("the banner swiped away", () -> text.getText().length() == 0, 5000);
        assertTrue(NotificationBannerManager.getInstance().isNotificationQueueEmpty());
        host.run(2500);
        assertEquals("", text.getText().toString());

        host.gateway("alarm alm-lobby-motion");
        host.waitUntil("the banner", () -> text.getText().toString().equals("Lobby motion after hours"), 20000);
        touch(banner, text.getLeft() + 20, text.getLeft() + 20);
        host.idle();
        AlarmListingActivity detail = host.top(AlarmListingActivity.class);
        host.waitUntil("the alarm's detail", () -> "Lobby motion after hours".equals(detail.getTitle().toString()), 5000);
        assertEquals("Active", ((TextView) detail.findViewById(R.id.alarm_detail_textview_alarmstate)).getText().toString());
    }

    /** A finger put down on the view at fromX and lifted at toX 40 ms later (a tap when both are equal, else a fling). */
    static void touch(View view, float fromX, float toX)
    {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
