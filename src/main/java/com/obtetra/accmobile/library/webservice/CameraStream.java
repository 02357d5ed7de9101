package com.obtetra.accmobile.library.webservice;

import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;
import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that keeps track of the properties of an individual camera stream.
 */
public class CameraStream implements JsonArchive {
    /**
     * Null when built from JSON and no catalog camera's unique id is a prefix of the stored key;
     * the sizing methods below dereference it without a check.
     */
    private Camera m_camera = null;

    private String m_recordStreamId;
    private String m_streamId;
    private boolean m_bRecordMode;
    private boolean m_bStopped;
    private boolean m_bPendingImage;
    private boolean m_bPendingCreation = false;

    private CGSize m_targetSize = new CGSize(320.0f, 480.0f);
    private CGSize m_optimizedTargetSize = new CGSize(0.0f, 0.0f);
    private CGSize m_prevTargetSize = new CGSize(320.0f, 480.0f);
    private CGRect m_sourceRoi = new CGRect(0.0f, 0.0f, 1.0f, 1.0f);
    private CGRect m_prevSourceRoi = new CGRect(0.0f, 0.0f, 1.0f, 1.0f);
    private CGSize m_unzoomedSize = new CGSize(0.0f, 0.0f);
    private float m_zoomScale = 1.0f;
    private PointF m_contentOffsetRatio = new PointF(0.0f, 0.0f);
    private Date m_playbackTime;
    private boolean m_bNeedsUpdate;

    private StreamImageResult m_cachedImageResult = null;

    /**
     * Construct a CameraStream object from a serialized JSON message
     *
     * @param obj serialized JSON message.
     */
    public CameraStream(JSONObject obj) {
        load(obj);
    }

    /**
     * Construct a CameraStream object from a Camera object.
     *
     * @param camera input camera object.
     */
    public CameraStream(Camera camera) {
        m_camera = camera;
    }

    /**
     * JsonArchive method that re-constructs the CameraStream from a serialized JSON message.
     *
     * @param obj serialized JSON message.
     */
    @Override
    public void load(JSONObject obj) {
        // optString never returns null, so the null check always passes. The first catalog camera
        // whose unique id prefixes the key wins, so catalog order decides between ids that share a
        // prefix.
        String cameraKey = obj.optString("camera_key");
        if (cameraKey != null) {
            for (Camera camera : MainController.getSystemCatalog().getCameras()) {
                if (cameraKey.startsWith(camera.getUniqueId())) {
                    m_camera = camera;
                    break;
                }
            }
        }
        // View state is restored only once a camera is bound. Otherwise zoom and offset keep their
        // defaults of 1.0 and (0, 0).
        if (m_camera != null) {
            // optDouble yields NaN for an absent key, so a missing zoom or offset is stored as NaN
            // rather than falling back to a default.
            m_zoomScale = (float) obj.optDouble("zoom_key");
            float offsetX = (float) obj.optDouble("offset_x_key");
            float offsetY = (float) obj.optDouble("offset_y_key");
            m_contentOffsetRatio.set(offsetX, offsetY);
        }
    }

    /**
     * JsonArchive method that archives the camera stream to a serialized JSON message.
     *
     * @return JSON serialized CameraStream.
     */
    @Override
    public JSONObject archive() {
        JSONObject obj = new JSONObject();
        // The keys must stay identical to the ones load reads. put rejects NaN or infinite numbers
        // with JSONException, which skips every later key and returns the partial object. A stream
        // loaded without a camera is archived without a camera key.
        try {
            if (m_camera != null)
                obj.put("camera_key", m_camera.getUniqueId());
            obj.put("zoom_key", m_zoomScale);
            obj.put("offset_x_key", m_contentOffsetRatio.x);
            obj.put("offset_y_key", m_contentOffsetRatio.y);
        } catch (JSONException e) {
            // Do nothing
        }
        return obj;
    }

    /**
     * Get the Camera parent object for this CameraStream.
     *
     * @return Camera object.
     */
    public Camera getCamera() {
        return m_camera;
    }

    /**
     * Get the AccWebService unique stream identifier.
     *
     * @return stream id.
     */
    public String getStreamId() {
        return m_streamId;
    }

    /**
     * Set the stream identifier for the corresponding camera stream.
     *
     * @param streamId input stream id.
     */
    public void setStreamId(String streamId) {
        m_streamId = streamId;
    }

    /**
     * Check to see if this CameraStream is a live or play back stream.
     *
     * @return true if the stream is a playback stream, false if it is a live stream.
     */
    public boolean getRecordMode() {
        return m_bRecordMode;
    }

    /**
     * Set the record mode for the `CameraStream`.
     *
     * @param recordMode When true the stream is a playback stream. Otherwise it is live
     */
    public void setRecordMode(boolean recordMode) {
        m_bRecordMode = recordMode;

        // Reset the previous source ROI so it no longer matches the current source ROI.
        m_prevSourceRoi.set(0, 0, 0, 0);
        if (!m_targetSize.isZero())
            m_optimizedTargetSize = getScaledTargetSize();
        else
            m_optimizedTargetSize = new CGSize(0.0f, 0.0f);
    }

    /**
     * Get the AccWebService unique record stream identifier.
     *
     * @return playback stream id.
     */
    public String getRecordStreamId() {
        return m_recordStreamId;
    }

    /**
     * Set the record stream identifier for the corresponding record stream.
     *
     * @param recordStreamId playback stream id.
     */
    public void setRecordStreamId(String recordStreamId) {
        m_recordStreamId = recordStreamId;
    }

    /**
     * Check to see if the camera stream has stopped playing back video.
     *
     * @return true if the stream has stopped playing video.
     */
    public boolean isStopped() {
        return m_bStopped;
    }

    /**
     * Set the stopped state of the camera stream.
     *
     * @param stopped true if the camera stream has stopped streaming.
     */
    public void setStopped(boolean stopped) {
        m_bStopped = stopped;
    }

    /**
     * Check to see if the camera stream is waiting for an updated image.
     *
     * @return true when waiting for updated image.
     */
    public boolean isPendingImage() {
        return m_bPendingImage;
    }

    /**
     * Set the pending image state of the camera stream.
     *
     * @param pendingImage true when waiting for updated image.
     */
    public void setPendingImage(boolean pendingImage) {
        m_bPendingImage = pendingImage;
    }

    /**
     * Get the viewport size of the stream in live/edit mode in pixels.  Note that
     * this returns an optimized size that takes the display scaling and maximum
     * camera stream size requirements into account.
     *
     * @return Optimized target size in pixels.
     */
    public CGSize getTargetSize() {
        // Returns the internal instance, not a copy, so a caller's edits change this stream's size
        // directly.
        return m_optimizedTargetSize;
    }

    /**
     * Set the target size of the stream in live/edit mode in pixels.  Note that
     * this sets an optimized target size that takes the display scaling and maximum camera stream
     * size requirements into account.
     *
     * @param targetSize Target size in pixels.
     */
    public void setTargetSize(CGSize targetSize) {
        m_targetSize.set(targetSize);
        // The optimized size is recomputed on every call. When scaledDensity is at most 1 no new
        // object is made, so the clamp writes into m_targetSize and both fields share one
        // instance.
        m_optimizedTargetSize = getScaledTargetSize();
    }

    /**
     * The previous target size used to retrieve the stream image.
     *
     * @return Target size in pixels.
     */
    public CGSize getPrevTargetSize() {
        return m_prevTargetSize;
    }

    /**
     * Update the previous target size when the stream image is retrieved.
     *
     * @param targetSize Target size in pixels.
     */
    public void setPrevTargetSize(CGSize targetSize) {
        m_prevTargetSize.set(targetSize);
    }

    /**
     * Get the stream zoom region in the original camera's coordinate space.
     *
     * @return source ROI.
     */
    public CGRect getSourceRoi() {
        // Returns the internal instance, so a caller's edits change this stream's ROI directly.
        return m_sourceRoi;
    }

    /**
     * Set the stream zoom region in the original camera's coordinate space.
     *
     * @param sourceRoi source ROI.
     */
    public void setSourceRoi(CGRect sourceRoi) {
        m_sourceRoi.set(sourceRoi);
    }

    /**
     * The previous source ROI that was used to retrieve the stream image.
     *
     * @return source ROI.
     */
    public CGRect getPrevSourceRoi() {
        return m_prevSourceRoi;
    }

    /**
     * Cache the previous source ROI that was used to retrieve the stream image.
     *
     * @param prevSourceRoi source ROI.
     */
    public void setPrevSourceRoi(CGRect prevSourceRoi) {
        m_prevSourceRoi.set(prevSourceRoi);
    }

    /**
     * Get the size of the stream for zoom 1.0
     *
     * @return size of the stream in zoom 1.0
     */
    public CGSize getUnzoomedSize() {
        return m_unzoomedSize;
    }

    /**
     * Set the size of the stream for zoom 1.0
     *
     * @param unzoomedSize size of the stream in zoom 1.0
     */
    public void setUnzoomedSize(CGSize unzoomedSize) {
        m_unzoomedSize.set(unzoomedSize);
    }

    /**
     * Set the size of the stream for zoom 1.0
     *
     * @param width  width of the stream in zoom 1.0
     * @param height height of the stream in zoom 1.0
     */
    public void setUnzoomedSize(float width, float height) {
        m_unzoomedSize.width = width;
        m_unzoomedSize.height = height;
    }

    /**
     * When true the stream needs to be re-created.
     *
     */
    public boolean needsUpdate() {
        return m_bNeedsUpdate;
    }

    /**
     * Update the state of the stream so it will be re-created.
     *
     * @param bNeedsUpdate When true the stream will be re-created.
     */
    public void setNeedsUpdate(boolean bNeedsUpdate) {
        m_bNeedsUpdate = bNeedsUpdate;
    }

    /**
     * Get the zoom scaling factor for the scroll view.
     *
     * @return zoom scaling factor.
     */
    public float getZoomScale() {
        return m_zoomScale;
    }

    /**
     * Set the zoom scaling factor for the scroll view.
     *
     * @param zoomScale zoom scaling factor.
     */
    public void setZoomScale(float zoomScale) {
        m_zoomScale = zoomScale;
    }

    /**
     * Get the content offset ratio in the scroll view.
     *
     * @return PointF of the content offset ratios.
     */
    public PointF getContentOffsetRatio() {
        return m_contentOffsetRatio;
    }

    /**
     * Set the content offset ratio in the scroll view.
     *
     * @param contentOffsetRatio content offset ratio.
     */
    public void setContentOffsetRatio(PointF contentOffsetRatio) {
        m_contentOffsetRatio.set(contentOffsetRatio);
    }

    /**
     * Get the playback time if the stream is in record mode or paused.
     * If the stream is live the return value should be null.
     *
     * @return playback time.
     */
    public Date getPlaybackTime() {
        return m_playbackTime;
    }

    /**
     * Set the playback time.
     *
     * @param playbackTime playback time.
     */
    public void setPlaybackTime(Date playbackTime) {
        m_playbackTime = playbackTime;
    }

    /**
     * Get the cached stream image result.
     *
     * @return {@link StreamImageResult}
     */
    public StreamImageResult getCachedImageResult() {
        return m_cachedImageResult;
    }

    /**
     * Set the cached stream image result.
     *
     * @param cachedImageResult {@link StreamImageResult}
     */
    public void setCachedImageResult(StreamImageResult cachedImageResult) {
        m_cachedImageResult = cachedImageResult;
    }

    /**
     * Clear the cached stream image result.
     */
    public void clearCachedImageResult() {
        m_cachedImageResult = null;
    }

    /**
     * Check to see if the stream is waiting for the GUID Update
     *
     * @return true if the stream is in pending state
     */
    public boolean isPendingCreation() {
        return m_bPendingCreation;
    }

    /**
     * Set the pending creation property
     *
     * @param pendingGuidUpdate true while the stream is in pending state
     */
    public void setPendingCreation(boolean pendingGuidUpdate) {
        m_bPendingCreation = pendingGuidUpdate;
    }

    /**
     * Calculates the scaled down image size of an image that needs to be
     * displayed in area with maxSize.
     */
    public CGSize scaledSizeForMaxSize(CGSize maxSize) {
        // Falls back to the camera default unless both unzoomed dimensions are nonzero. A
        // half-known size is never mixed with a default.
        float cameraWidth = m_unzoomedSize.width != 0.0f &&
                m_unzoomedSize.height != 0.0f ?
                m_unzoomedSize.width : m_camera.getDefaultWidth();
        float cameraHeight = m_unzoomedSize.width != 0.0f &&
                m_unzoomedSize.height != 0.0f ?
                m_unzoomedSize.height : m_camera.getDefaultHeight();

        // First fits the width exactly, which can scale up as well as down. Then it shrinks
        // further only if the height overflows. For a 1920x1080 camera and a 640x480 maximum, the
        // ratio is 3, giving 640x360. For a 400x200 maximum, the first step gives 400x225, and the
        // height clamp then gives 355.6x200.
        if (cameraWidth != maxSize.width) {
            float ratio = cameraWidth / maxSize.width;
            cameraHeight = cameraHeight / ratio;
            cameraWidth = maxSize.width;
        }
        if (cameraHeight > maxSize.height) {
            float ratio = cameraHeight / maxSize.height;
            cameraWidth = cameraWidth / ratio;
            cameraHeight = maxSize.height;
        }

        return new CGSize(cameraWidth, cameraHeight);
    }

    /**
     * Get the target size of the stream in live/edit mode in pixels taking into the account
     * the target screen density and the maximum camera stream size.
     *
     * @return Target size in pixels.
     */
    private CGSize getScaledTargetSize() {
        // These are system-wide metrics, not the app's own configuration. scaledDensity also
        // carries the user's font scale, so a larger text setting requests a smaller image.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        CGSize scaledTargetSize = m_targetSize;
        // Converts physical pixels to density-independent units. For example, 960x1440 at
        // scaledDensity 3 becomes 320x480.
        if (displayMetrics.scaledDensity > 1.0f) {
            scaledTargetSize = new CGSize(m_targetSize.width / displayMetrics.scaledDensity,
                    m_targetSize.height / displayMetrics.scaledDensity);
        }

        // Clamps each side to the camera default, then shrinks the side that is too long for the
        // original height/width proportion. For example, 320x1000 against a 1920x480 camera has
        // proportion 3.125. The clamp gives 320x480, and the width becomes 480 / 3.125 = 153.6;
        // 800x1000 against a 640x480 camera clamps to 640x480 and becomes 384x480.
        if (scaledTargetSize.height > m_camera.getDefaultHeight() ||
                scaledTargetSize.width > m_camera.getDefaultWidth()) {
            float proportion = scaledTargetSize.height / scaledTargetSize.width;
            scaledTargetSize.height = scaledTargetSize.height > m_camera.getDefaultHeight() ?
                    m_camera.getDefaultHeight() : scaledTargetSize.height;
            scaledTargetSize.width = scaledTargetSize.width > m_camera.getDefaultWidth() ?
                    m_camera.getDefaultWidth() : scaledTargetSize.width;
            if (scaledTargetSize.height < scaledTargetSize.width * proportion) {
                scaledTargetSize.width = scaledTargetSize.height / proportion;
            } else {
                scaledTargetSize.height = scaledTargetSize.width * proportion;
            }
        }
        return scaledTargetSize;
    }
}
