package com.obtetra.accmobile.library.video;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.settings.BaseListItem;
import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Steps and looks for the video job tests: pages a previous session stored, touches, settings rows, what a viewport shows. */
public class GridPages
{
    /** Stores a page in Settings as the app keeps it between runs; null leaves a cell empty. */
    public static void store(Layout.LayoutTypes_t type, String... cameraIds)
    {
        VideoGroup group = new VideoGroup(type);
        for (int i = 0; i < cameraIds.length; i++) group.getVideoCells().get(i).setDeviceId(cameraIds[i]);
        MainController.getSettings().getVideoGroups().add(group);
    }

    public static List<Viewport> viewports(LiveVideoActivity live, int page)
    {
        ArrayList<VideoPage> pages = ReflectionHelpers.getField(live, "m_pages");
        return new ArrayList<>(pages.get(page).getViewports());
    }

    /** The frame bitmap the viewport shows: a gateway frame of the viewport's size, or null. */
    public static Bitmap frame(Viewport vp)
    {
        Drawable d = ((ViewportImage) vp.findViewById(R.id.image)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** A finger dragged across the page pager, to the next page (toNext) or the one before. */
    public static void swipe(LiveVideoActivity live, boolean toNext)
    {
        View pager = ((ViewGroup) live.findViewById(R.id.liveLayout)).getChildAt(0);
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (toNext ? 0.9f : 0.1f), to = pager.getWidth() - from;
        long t0 = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 110, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A finger put down on each point in turn (screen coordinates) and lifted at the last, on the page pager. */
    public static void touch(LiveVideoActivity live, int[]... points)
    {
        View pager = ((ViewGroup) live.findViewById(R.id.liveLayout)).getChildAt(0);
        long t0 = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 150, action, points[i][0], points[i][1], 0));
            SystemClock.sleep(150);
        }
        int[] last = points[points.length - 1];
        pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + points.length * 150, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /** Two quick taps on the centre of the view, sent through its window as the system does. */
    public static void doubleTap(View view)
    {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)
        {
            long down = i < 2 ? t0 : t0 + 100;
            root.dispatchTouchEvent(MotionEvent.obtain(down, t0 + i * 50, actions[i], x, y, 0));
        }
    }

    /** The screen point at the centre of a view, or of its child with that id. */
    public static int[] centre(View view, int childId)
    {
        View v = childId == 0 ? view : view.findViewById(childId);
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        return new int[] {p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2};
    }

    /** Taps the row with this title on the settings screen shown. */
    public static void tapRow(AppHost host, String title)
    {
        host.waitUntil("settings row " + title, () -> row(host, title) >= 0, 20000);
        ListFragment list = (ListFragment) host.top().getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
        int i = row(host, title);
        list.getListView().performItemClick(null, i, i);
        host.idle();
    }

    /** Picks the entry with this title in the menu dialog just shown (a context menu). */
    public static void pickFromMenu(AppHost host, String title)
    {
        Dialog menu = ShadowDialog.getLatestDialog();
        if (menu == null || !menu.isShowing()) throw new AssertionError("no menu shown");
        ListView list = find(menu.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++)
        {
            if (String.valueOf(list.getItemAtPosition(i)).equals(title))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static <T extends View> T find(View v, Class<T> cls)
    {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the preference with this title on the settings screen shown. */
    public static void tapPreference(AppHost host, String title)
    {
        host.waitUntil("preference " + title, () -> host.top() instanceof PreferenceBaseActivity
                && host.top().getFragmentManager().findFragmentById(R.id.preference_content_fragment_container) instanceof PreferenceFragment, 20000);
        PreferenceFragment f = (PreferenceFragment) host.top().getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle())))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private static int row(AppHost host, String title)
    {
        if (!(host.top() instanceof PreferenceBaseActivity)) return -1;
        Fragment f = host.top().getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
        if (!(f instanceof ListFragment) || !f.isResumed() || ((ListFragment) f).getListAdapter() == null) return -1;
        ListAdapter adapter = ((ListFragment) f).getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((BaseListItem) adapter.getItem(i)).getTitle().contains(title)) return i;
        return -1;
    }

    /** Index of the last request that starts with the prefix, -1 if none. */
    public static int indexOf(List<String> requests, String prefix)
    {
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).startsWith(prefix)) return i;
        return -1;
    }

    public static boolean showsFrame(Viewport vp)
    {
        Bitmap b = frame(vp);
        return b != null && vp.getStream() != null && b.getWidth() == vp.findViewById(R.id.image).getWidth();
    }
}
