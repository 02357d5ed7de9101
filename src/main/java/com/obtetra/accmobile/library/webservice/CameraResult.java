/*
 * Pairs a camera with the network error from fetching it.
 */
package com.obtetra.accmobile.library.webservice;

public class CameraResult
{
    private Camera      m_camera;
    private NetworkError  m_error;

    /**
     * Also stores the error on the camera, so a null camera throws NullPointerException.
     */
    CameraResult(Camera c, NetworkError e)
    {
        m_camera = c;
        m_error = e;
        c.setError(e);
    }

    public Camera getCamera()
    {
        return m_camera;
    }
    public NetworkError getError()
    {
        return m_error;
    }
}
