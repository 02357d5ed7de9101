package com.obtetra.accmobile.library.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.LayoutType;
import com.obtetra.accmobile.library.webservice.ViewPortRoi;

import java.util.ArrayList;

/***
 *
 * A VideoPage keeps a reference to a VideoGroup, that
 * represents a layout configurtion.
 *
 * This class keeps list of Viewports (vidoew cells) representing
 * a real-time or playback stream of a camera.
 *
 * This class keeps a reference to the currently set
 * Layout's, GridLayout.
 *
 * When the screen is resized or a viewport is reordered
 * implementations in this class will help to keep/ move camera
 * streams to there intended video cells.
 *
 */

class VideoPage {

    VideoGroup m_videoGroup;
    ArrayList<Viewport> m_viewPorts;
    ViewGroup m_viewGroup;
    ViewTreeObserver.OnGlobalLayoutListener m_onGlobalLayoutListener;
    int m_prevMeasuredHeight;


    VideoPage() {
        // Starts with the default layout but no viewports. Viewports are only created by the other
        // constructor.
        m_videoGroup = new VideoGroup(Layout.defaultType());
        m_viewPorts = new ArrayList<>();
    }

    VideoPage(Context context, final VideoGroup videoGroup) {
        m_videoGroup = videoGroup;
        // Null when videoGroup is null.
        m_viewPorts = buildViewPortsFromVideoGroup(context, m_videoGroup);
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        }
        catch ( Throwable t  ) {
            t.printStackTrace();
        }

        // remove old listener
        removeOnGlobalLayoutListenerFromViewGroup();
    }

    VideoGroup getVideoGroup() { return m_videoGroup; }
    void setVideoGroup(VideoGroup videoGroup) {
        m_videoGroup = videoGroup;
    }
    ViewGroup getGridContainer() { return m_viewGroup; }
    void setGridContainer(ViewGroup viewGroup) {
        // The listener must be removed from the old container before it is replaced. Otherwise it
        // would stay registered on a tree this page no longer tracks.
        removeOnGlobalLayoutListenerFromViewGroup();
        m_viewGroup = viewGroup;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void removeOnGlobalLayoutListenerFromViewGroup() {
        if ( getGridContainer() != null && m_onGlobalLayoutListener != null) {
            // removeOnGlobalLayoutListener exists from API 16, and older releases only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getGridContainer().getViewTreeObserver().removeOnGlobalLayoutListener(getOnGlobalLayoutListener());
            } else {
                getGridContainer().getViewTreeObserver().removeGlobalOnLayoutListener(getOnGlobalLayoutListener());
            }
            // The listener reference is kept when there is no container to remove it from.
            m_onGlobalLayoutListener = null;
        }
    }
    ArrayList<Viewport> getViewports() { return m_viewPorts; }

    /***
     *
     * Creates a set of video cells from the Videogroup.
     * @param context
     * @param videoGroup
     * @return
     */
    ArrayList<Viewport> buildViewPortsFromVideoGroup(Context context, final VideoGroup videoGroup) {
        if ( videoGroup == null )
            return null;

        ArrayList<VideoCell> videoCells= videoGroup.getVideoCells();
        ArrayList<Viewport> viewports = new ArrayList<>();
        for ( final VideoCell c  : videoCells ) {
            final Viewport v = new Viewport(context);
            // The first catalog camera whose base id matches wins. A cell with no match, or no
            // device id, gets a viewport without a stream.
            for ( final Camera cam : MainController.getSystemCatalog().getCameras() ) {
                if ( cam.getGid().getBaseIdString().equals(c.getDeviceId()) ) {
                    ViewPortRoi roi = c.getRoi();
                    final CameraStream cs = new CameraStream(cam);
                    cs.setZoomScale(roi.getZoom());
                    // Undoes buildNormalizedRoi. For example, an roi x of 0.25 becomes a content
                    // offset ratio of 0.75.
                    cs.setContentOffsetRatio(new PointF(roi.getX() + 0.5f, roi.getY() + 0.5f));
                    v.setStream(cs, false);
                    break;
                }
            }
            viewports.add(v);
        }
        return viewports;
    }

    /***
     *
     * Updates the VideoPage state to reflect switching to a new layout type from unlocked layout page.
     * @param layoutType
     * @param viewports
     */
    void buildFromTypeAndViewports(LayoutType layoutType, ArrayList<Viewport> viewports) {
        if (layoutType == null || viewports == null){
            return;
        }
        m_videoGroup = new VideoGroup(layoutType, viewports);
        // The grid container is dropped, so one must be set again before reordering or cell
        // lookups.
        m_viewGroup = null;
    }

    /***
     *
     * Updates the VideoPage state to reflect switching to a new layout.
     * The method will lookup and set the selected videoGroup (layout / cells) that will represent the intended layout page upon transitioning away from the current layout page.
     *
     * @param layoutType
     * @return
     */
    boolean loadLayout(Layout.LayoutTypes_t layoutType) {
        // Returns false and changes nothing when the layout type is already selected.
        if ( getVideoGroupType() != layoutType ) {
            if (m_viewPorts != null && m_viewPorts.size() != 0) {
                LayoutType type = Layout.buildLayoutType(layoutType);
                // Must run before the new VideoGroup is built so the padding viewports are
                // included. This needs m_viewGroup to be non-null.
                updateAfterExistingLayoutChanged(type);
                m_videoGroup = new VideoGroup(type, m_viewPorts);
                setGridContainer(null);
            } else {
                m_videoGroup = new VideoGroup(Layout.buildLayoutType(layoutType));
                setGridContainer(null);
            }
            return true;
        }
        return false;
    }

    /***
     *
     * Updates the VideoGroup video cell parameters to reflect the current viewport cell parameters and selection layout.
     *
     * The action will keep track of the new viewport orientation for future screen rotation changes.
     */
    void updateVideoGroupCells() {
        // Custom layouts and saved views keep their stored order instead of taking the container's
        // child order.
        if (m_viewGroup != null && m_videoGroup.allowRotation()){
            updateViewportsOrderFromViewGroup();
        }
        m_videoGroup.replaceVideoCells(m_viewPorts);
    }

    /***
     *
     * Updates the selected video group (layout and cells) to represent the current orientation of the viewports in the viewgroup.
     *
     * Note the viewgroup automatically updates the order of the viewports when the screen is rotated.
     * The method will save off and keep track of the order for future reference.
     */
    void updateViewportsOrderFromViewGroup() {
        // Assumes the container has no more children than m_viewPorts has entries. Otherwise set
        // throws IndexOutOfBoundsException.
        for (int i=0; i<m_viewGroup.getChildCount(); i++) {
            m_viewPorts.set(i, (Viewport)m_viewGroup.getChildAt(i));
        }
    }

    /***
     *
     * Once a layout is changed, the method determines the correct number of viewports are available and in the correct order.
     * If the number of viewports is less than the number of viewports required by the layout, the method will add 'blank' viewports to the list.
     * @param layout
     */
    void updateAfterExistingLayoutChanged(LayoutType layout) {
        if (layout == null)
            return;
        Context ctx = m_viewGroup.getContext();
        int numCells = layout.getCells().size();
        // When there are more viewports than cells, numMissing is negative and nothing is added or
        // removed.
        int numMissing = numCells - getViewports().size();
        for (int i=0; i<numMissing; i++) {
            m_viewPorts.add(new Viewport(ctx));
        }
        // In landscape the container's child order differs from the stored order, so it is copied
        // back first.
        if (DeviceUtility.isLandscape(ctx)) {
            updateViewportsOrderFromViewGroup();
        }
    }

    /***
     *
     * Get the associated video cell parameters from a given viewport.
     * @param v
     * @return
     */
    VideoCell getViewportVideoCell(Viewport v) {
        if (v != null) {
            ViewGroup vg = getGridContainer();
            // The child index in the container is used as the cell index. A viewport not in the
            // container returns null.
            for (int i=0; i<vg.getChildCount(); i++) {
                if (v == vg.getChildAt(i)) {
                    return getVideoGroup().getVideoCells().get(i);
                }
            }
        }
        return null;
    }

    ViewTreeObserver.OnGlobalLayoutListener getOnGlobalLayoutListener() { return m_onGlobalLayoutListener; }
    void setOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener l) {
        m_onGlobalLayoutListener = l;
    }
    LayoutType getVideoGroupLayoutType() { return m_videoGroup.getLayout(); }
    Layout.LayoutTypes_t getVideoGroupType() { return getVideoGroupLayoutType().getType(); }
    int getPrevMeasuredHeight() {
        return m_prevMeasuredHeight;
    }
    void setPrevMeasuredHeight(int height) {
        m_prevMeasuredHeight = height;
    }

    /***
     *
     * Restart streaming video streams for all of the inflated viewports.
     */
    void resumeStreamingViewports() {
        //determine the minimum of number of viewports and stream to be resumed
        int streamsNeededCount = m_videoGroup.getLayout().getCells().size();
        int viewportsAvailable = m_viewPorts.size();

        // Bounded by both counts. For example, with 4 layout cells and 6 viewports, only the first
        // 4 start.
        for (int i=0; i<streamsNeededCount && i < viewportsAvailable; i++) {
            Viewport vp = m_viewPorts.get(i);
            if (vp != null){
                vp.start();
            }
        }
    }

}
