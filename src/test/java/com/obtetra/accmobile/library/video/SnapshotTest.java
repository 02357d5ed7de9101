/*
 * Takes snapshots of a live viewport through its long-press context menu. With external storage
 * unmounted, Save Image only shows an error toast and writes nothing. Once storage is mounted, it
 * writes exactly one PNG to the app's folder under Pictures. Email Image must start a chooser
 * around an ACTION_SEND with a PNG stream. Each PNG must be as wide as the viewport and match its
 * current frame at one sample pixel.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /** Long-presses the viewport's picture and picks the context menu entry with this title. */
    private void menu(Viewport vp, String title)
    {
        // A frame must be showing before the picture view is long-pressed.
        host.waitUntil("video shown", () -> !vp.isWaiting(), 20000);
        vp.findViewById(R.id.image).performLongClick();
        host.idle();
        GridPages.pickFromMenu(host, title);
    }

    private static void assertShowsTheFrame(File png, Viewport vp) throws Exception
    {
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Width is compared to the viewport, so the PNG is at view size, not at source frame size.
        assertEquals(vp.getWidth(), b.getWidth());
        Bitmap frame = GridPages.frame(vp);
        // The pixel at half width, three quarters down, lies below the text block Frames draws at
        // the top: 6.5 lines of h/14 each, under half the height once h is 112 or more. Comparing
        // hex strings makes a mismatch show both colors.
        int x = b.getWidth() / 2, y = b.getHeight() * 3 / 4;
        assertEquals(Integer.toHexString(frame.getPixel(x, y)), Integer.toHexString(b.getPixel(x, y)));
    }

    @Test
    public void savedAndSharedSnapshotsHoldTheFrame() throws Exception
    {
        host.connect();
        GridPages.store(Layout.LayoutTypes_t.type2x2, "cam-front-door");
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        Viewport vp = GridPages.viewports(live, 0).get(0);
        host.waitUntil("frame", () -> GridPages.showsFrame(vp), 30000);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Obtetra Mobile");

        // Counted beforehand, so exactly one new toast is expected.
        int toasts = ShadowToast.shownToastCount();
        menu(vp, "Save Image"); // no storage mounted
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Check external storage", ShadowToast.getTextOfLatestToast());
        // Nothing was written: the folder is absent or empty.
        assertTrue(!pictures.exists() || pictures.list().length == 0);

        // From here on, Robolectric's shadow reports the storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(vp, "Save Image");
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("videoImage\\d{14}\\.png"));
        assertShowsTheFrame(saved[0], vp);

        menu(vp, "Email Image");
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Year.now() keeps the check valid whatever the current year is.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(java.time.Year.now())));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri's path is opened as a plain file, so the shared PNG must sit on the local
        // file system.
        assertShowsTheFrame(new File(stream.getPath()), vp);
    }
}
