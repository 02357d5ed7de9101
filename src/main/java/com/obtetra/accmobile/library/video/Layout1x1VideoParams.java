/*
 * Holds a video cell, a camera stream and a persistence flag, set once by the constructor and read
 * through package-private getters; getCamera returns the stream's camera, or null when there is no
 * stream.
 */
package com.obtetra.accmobile.library.video;

import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;

// ----------------------------------------------------------------------------
// Layout 1x1 video params.
// ----------------------------------------------------------------------------
public class Layout1x1VideoParams
{
	private VideoCell m_videoCell;
	private CameraStream m_cameraStream;
	/**
	 * A Boolean object, so a caller may pass null and persistence() then returns null.
	 */
	private Boolean m_shouldPersist = true; // Default to true. 

	public Layout1x1VideoParams(VideoCell videoCell, CameraStream cameraStream, Boolean shouldPersist)
	{
		m_videoCell = videoCell;
		m_cameraStream = cameraStream;
		m_shouldPersist = shouldPersist; 
	}
	
	VideoCell getVideoCell()
	{
		return m_videoCell;
	}
	
	CameraStream getCameraStream()
	{
		return m_cameraStream;
	}
	
	Camera getCamera()
	{
		if (m_cameraStream != null)
		{
			return m_cameraStream.getCamera();
		}
		
		return null;
	}
	
	Boolean persistence()
	{
		return m_shouldPersist;
	}
}
