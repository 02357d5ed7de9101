/*
 * Carries one image fetched for a camera stream, with its timestamp, region of interest, recorded
 * flag and any network error. Building one also registers it as that stream's cached image result.
 * The fields are set only in the package-private constructor and have no setters.
 */
package com.obtetra.accmobile.library.webservice;

import android.graphics.Bitmap;

import com.obtetra.accmobile.library.CGRect;

import java.util.Date;

public class StreamImageResult {
  /** Data...should be immutable */
  private CameraStream m_stream;
  private Bitmap m_image;
  private Date m_timestamp;
  private CGRect m_roi;
  private boolean m_bRecorded;
  private NetworkError m_error;

  StreamImageResult(CameraStream stream, Bitmap image, Date timestamp, CGRect roi, boolean bRecorded, NetworkError error) {
    m_stream = stream;
    m_image = image;
    m_timestamp = timestamp;
    m_roi = roi;
    m_bRecorded = bRecorded;
    m_error = error;
    // Only a non-null stream gets the result cached; the reference to this object leaves during
    // construction, after every field has been assigned.
    if (stream != null) {
      stream.setCachedImageResult(this);
    }
  }
  public CameraStream getStream() {
    return m_stream;
  }
  public Bitmap getImage() {
    return m_image;
  }
  public Date getTimestamp() {
    return m_timestamp;
  }
  public CGRect getRoi() {
    return m_roi;
  }
  public boolean isRecorded() {
    return m_bRecorded;
  }
  public NetworkError getError() {
    return m_error;
  }
}
