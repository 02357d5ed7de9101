package com.obtetra.accmobile.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.ImageThumbnailResult;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * List item for one camera. The title comes from the camera name and the icon from its thumbnail.
 * A spinner shows while an active camera has no thumbnail, and a red X when the camera is
 * inactive.
 */
public class CameraListItem extends BaseListItem implements Observer {

    private static final String mk_tag = "CameraListItem";
    private static final int k_thumbnailPollTime = 60000; // Thumbnails refresh at most every 60 seconds

    private Camera m_camera;
    private float m_thumbnailWidth;
    private float m_thumbnailHeight;
    private Date m_lastIconPollTime;
    private Drawable m_thumbnail;
    BroadcastReceiver m_broadcastReceiver;


    public CameraListItem(Context context, final Camera camera) {

        super(context);

        m_thumbnailWidth = m_thumbnailHeight = 0;
        m_camera = camera;
        setGid(camera.getGid());
        setIconBackgroundColor(Color.BLACK);

        // Needs m_context from super(context) to build the drawable, and m_camera assigned above
        // to match the result's gid.
        loadCachedThumbnail(camera.getThumbnailResult());
        m_lastIconPollTime = null;

        // Set thumbnail size
        m_thumbnailWidth = m_context.getResources().getDimension(R.dimen.camera_thumbnail_width);
        m_thumbnailHeight = m_context.getResources().getDimension(R.dimen.camera_thumbnail_height);

        m_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Updates carry the camera gid under "ItemChanged". A missing gid, or one not
                // found in the catalog, is ignored.
                CameraGid gid = intent.getParcelableExtra("ItemChanged");
                if (gid == null) {
                    Log.d(mk_tag, "Camera received info update with no gid!");
                    return;
                }

                // Get the camera object from the system catalog
                Camera testCamera = MainController.getSystemCatalog().getCamera(gid);
                if (testCamera ==null) {
                    Log.d(mk_tag, "Wasn't able to retrieve camera from system catalog with gid:" + gid.toString());
                    return;
                }
                Log.d(mk_tag, "Camera Info update received for: " + testCamera.getName());

                m_camera = testCamera;
                updateItem();
            }
        };

        // Set the broadcast so we get a callback if the camera info update was received.
        LocalBroadcastManager bm = MainController.getInstance().getLocalBroadcastManager();
        if (bm != null) {
            // The action name includes this camera's base id, so each item receives only its own
            // camera's updates.
            String resultKey = "SystemCatalog.CameraInfoChanged." + camera.getGid().getBaseIdString();
            IntentFilter filter = new IntentFilter(resultKey);
            bm.registerReceiver(m_broadcastReceiver, filter);
        }

        // Fills title and icon now, before any broadcast or thumbnail arrives.
        updateItem();

        // Thumbnail results for every camera arrive through this observer; loadCachedThumbnail
        // keeps only those for this camera.
        MainController.getNetwork().addObserver(this);
    }

    /**
     * Undoes both registrations made in the constructor, when the adapter discards the item.
     */
    @Override
    public void release() {

        MainController.getNetwork().deleteObserver(this);

        LocalBroadcastManager bm = MainController.getInstance().getLocalBroadcastManager();
        if (bm != null) {
            bm.unregisterReceiver(m_broadcastReceiver);
        }
    }

    public void refreshIcon() {
        requestCameraIcon();
    }

    /**
     * Ignores any notification that is not an ImageThumbnailResult.
     */
    public void update(Observable observable, Object handlerData) {

        if (handlerData instanceof ImageThumbnailResult) {
            loadCachedThumbnail((ImageThumbnailResult) handlerData);
        }
    }

    /**
     * Results with no camera, for another camera, or with no bitmap are dropped, and the previous
     * thumbnail is kept.
     */
    private void loadCachedThumbnail(ImageThumbnailResult thumbnailResult) {

        if (thumbnailResult == null) {
            return;
        }

        // Make sure this is for the correct camera
        if (thumbnailResult.getCamera() != null && thumbnailResult.getCamera().getGid().equals(m_camera.getGid())) {

            // Get the thumbnail bitmap
            Bitmap thumbBitmap = thumbnailResult.getThumbnail();

            // Set the icon
            if (thumbBitmap != null) {
                Log.d(mk_tag, "Updating list item icon for cam: " + m_camera.getName());
                m_thumbnail = new BitmapDrawable(m_context.getResources(), thumbBitmap);
                updateItem();
            }
        }
    }

    /**
     * setShowSpinner clears the icon, so the icon is always set after it.
     */
    private void updateItem() {

        if (m_camera == null) {
            return;
        }

        Log.d(mk_tag, "Updating camera list item: " + m_camera.getName());

        setTitle(m_camera.getName());
        setSubTitle("");

        // Check if this camera is available
        if (m_camera.isActive()) {

            // If we have a thumbnail drawable, show that else just show the progress as the camera is active but the thumbnail hasn't arrived yet.
            if (m_thumbnail != null) {
                setShowSpinner(false);
                setIcon(m_thumbnail);
            }
            else {
                setShowSpinner(true);
            }
        }
        else {
            setShowSpinner(false);
            setIcon(m_context.getResources().getDrawable(R.drawable.red_x)); // Inactive cameras show a red X
        }

        // Notify the adapter and view that our cell content has changed
        setChanged();
        notifyObservers(this);
    }

    private void requestCameraIcon() {

        // getDimension returns pixels, so the requested size is in pixels.
        CGRect rect = new CGRect(0, 0, m_thumbnailWidth, m_thumbnailHeight);

        // Only request a new thumbnail if none was requested yet or the poll time has elapsed
        boolean bRequest = true;
        Date currentDate = new Date();

        // With the last poll at t=0, a call at 45000 ms or exactly 60000 ms is skipped, while one
        // at 61000 ms requests again.
        if (m_lastIconPollTime != null) {
            long time = currentDate.getTime() - m_lastIconPollTime.getTime();
            if (time <= k_thumbnailPollTime) {
                bRequest = false;
            }
        }

        if (bRequest) {
            Log.d(mk_tag, "Requesting new thumbnail for camera: " + m_camera.getName());
            MainController.getNetwork().requestThumbnailForCamera(m_camera, rect);

            // Recorded when the request is sent rather than when a result arrives, so a request
            // with no reply still blocks a new one for 60 seconds.
            m_lastIconPollTime = currentDate;
        }
    }
}
