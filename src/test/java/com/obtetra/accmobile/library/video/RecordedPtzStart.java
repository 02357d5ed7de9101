package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** Steps the playback and PTZ tests share: the full-screen camera reached as the user does, menus, touches, gateway bodies. */
final class RecordedPtzStart
{
    private RecordedPtzStart() {}

    /** Gateway logged in, app launched, the camera put into a live viewport (as the camera list does) and double-tapped. */
    static Live1x1Activity fullScreen(AppHost host, String cameraId) throws Exception
    {
        Gateway gateway = host.connect();
        host.launch();
        host.waitUntil("live grid", () -> host.top() instanceof LiveVideoActivity, 10000);
        Camera camera = null;
        for (Server server : MainController.getSystemCatalog().getServersForGateway(gateway.getGid()))
            for (Camera c : MainController.getSystemCatalog().getCamerasForServer(server.getGid()))
                if (c.getGid().getBaseIdString().equals(cameraId)) camera = c;
        LiveVideoActivity.activity.addCameraToEmptyViewport(camera);
        host.idle();
        Viewport viewport = find(host.top().getWindow().getDecorView(), camera);
        long t = SystemClock.uptimeMillis();
        touch(viewport, MotionEvent.ACTION_DOWN, t, 0.5f, 0.5f);
        touch(viewport, MotionEvent.ACTION_UP, t + 50, 0.5f, 0.5f);
        touch(viewport, MotionEvent.ACTION_DOWN, t + 150, 0.5f, 0.5f);
        touch(viewport, MotionEvent.ACTION_UP, t + 200, 0.5f, 0.5f);
        host.waitUntil("full-screen camera", () -> host.top() instanceof Live1x1Activity, 10000);
        return (Live1x1Activity) host.top();
    }

    private static Viewport find(View view, Camera camera)
    {
        if (view instanceof Viewport && ((Viewport) view).getStream() != null && ((Viewport) view).getStream().getCamera() == camera)
            return (Viewport) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Viewport found = find(((ViewGroup) view).getChildAt(i), camera);
                if (found != null) return found;
            }
        return null;
    }

    /** A touch at a fraction of the view's size, sent to its window as the screen would. */
    static void touch(View view, int action, long time, float fx, float fy)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The screen's options menu item as the action bar shows it (checked visible), selected. */
    static void select(AppHost host, Activity activity, int id)
    {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", item != null && item.isVisible());
        activity.onOptionsItemSelected(item);
        host.idle();
    }

    /** A digest of the lower part of the frame the viewport shows (below the stand-in's text), 0 while there is none. */
    static int lowerFrame(Viewport viewport)
    {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) viewport.findViewById(com.obtetra.accmobile.library.R.id.image)).getDrawable();
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return 0;
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int top = b.getHeight() * 3 / 5, h = b.getHeight() - top;
        int[] px = new int[b.getWidth() * h];
        b.getPixels(px, 0, b.getWidth(), 0, top, b.getWidth(), h);
        return java.util.Arrays.hashCode(px);
    }

    /** Waits until the viewport shows the same frame (below the text) for a second and returns its digest. */
    static int steadyFrame(AppHost host, Viewport viewport)
    {
        long[] last = {0, 0};
        host.waitUntil("steady frame", () -> {
            int now = lowerFrame(viewport);
            if (now == 0 || now != last[0]) { last[0] = now; last[1] = System.currentTimeMillis(); }
            return now != 0 && System.currentTimeMillis() - last[1] > 1000;
        }, 20000);
        return (int) last[0];
    }

    /** The JSON bodies the gateway received on paths containing the given part, oldest first. */
    static List<String> bodies(AppHost host, String pathPart) throws Exception
    {
        List<String> found = new ArrayList<>();
        for (String line : host.gateway("posted 1000"))
            if (line.substring(0, line.indexOf(' ', 5)).contains(pathPart)) found.add(line.substring(line.indexOf(' ', 5) + 1));
        return found;
    }
}
