/*
 * Carries a camera's fetched thumbnail or error, stamped with the time the result was built.
 */
package com.obtetra.accmobile.library.webservice;

import android.graphics.Bitmap;

import java.util.Date;

public class ImageThumbnailResult {
    private Camera m_camera;
    private Date m_timestamp;
    private Bitmap m_thumbnail;
    private NetworkError m_error;

    /**
     * Hands itself to the camera through setThumbnailResult, so camera must be non-null.
     */
    ImageThumbnailResult(Camera camera, Bitmap thumbnail, NetworkError error) {
        m_camera = camera;
        m_thumbnail = thumbnail;
        m_timestamp = new Date();
        m_error = error;
        m_camera.setThumbnailResult(this);
    }

    public Camera getCamera() {
        return m_camera;
    }

    public Bitmap getThumbnail() {
        return m_thumbnail;
    }

    public Date getTimestamp() {
        return m_timestamp;
    }

    public NetworkError getError() {
        return m_error;
    }
}
