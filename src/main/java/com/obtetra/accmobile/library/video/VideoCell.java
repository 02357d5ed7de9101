/*
 * Holds one video cell's stream mode, viewport region and device id and converts them to and from
 * JSON. archive writes the mode's enum name, which load turns back into the enum, so the two
 * round-trip.
 */
package com.obtetra.accmobile.library.video;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.webservice.StreamType;
import com.obtetra.accmobile.library.webservice.ViewPortRoi;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCell implements JsonArchive {

	private static final String mk_roiJsonKey = "roi";
	private static final String mk_modeJsonKey = "mode";
	private static final String mk_deviceIdJsonKey = "deviceId";
	
	StreamType m_mode;
	ViewPortRoi m_roi;
	String m_deviceId;
	
	/**
	 * Defaults: live mode, the region built from (0, 0, 1), and no device.
	 */
	VideoCell() {
		m_mode = StreamType.live;
		m_roi = new ViewPortRoi(0.0f,0.0f,1.0f);
		m_deviceId = null;
	}
	
	VideoCell(StreamType mode, ViewPortRoi roi, String deviceId) {
		setMode(mode);
		m_roi = roi;
		m_deviceId = deviceId;
	}
	
	/**
	 * Fields not read before a JSONException remain null.
	 */
	VideoCell(JSONObject jsonObject)
	{
		load(jsonObject);
	}
	
	/* (non-Javadoc)
	 * @see com.obtetra.accmobile.library.JsonArchive#load(org.json.JSONObject)
	 */
	@Override
	public void load(JSONObject jsonObject) {
		try {
			// valueOf expects the exact enum name that archive writes.
			m_mode = StreamType.valueOf(jsonObject.getString(mk_modeJsonKey));
			JSONObject jsonRoi = jsonObject.getJSONObject(mk_roiJsonKey);
			m_roi = new ViewPortRoi(jsonRoi);                
			// A missing device id loads as null.
			m_deviceId = jsonObject.optString(mk_deviceIdJsonKey, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
	
	/* (non-Javadoc)
	 * @see com.obtetra.accmobile.library.JsonArchive#archive()
	 */
	@Override
	public JSONObject archive() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(mk_modeJsonKey, m_mode.name());
			jsonObject.put(mk_roiJsonKey, m_roi.archive());
			// With org.json, putting null removes the key, so a null device id is left out and
			// loads back as null.
			jsonObject.put(mk_deviceIdJsonKey, m_deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		
		return jsonObject;
	}
	
	StreamType getMode() {
		return m_mode;
	}
	void setMode(StreamType mode) {
		m_mode = mode;
	}
	ViewPortRoi getRoi() {
		return m_roi;
	}
	void setRoi(ViewPortRoi roi) {
		m_roi = roi;
	}
	String getDeviceId() {
		return m_deviceId;
	}
	void setDeviceId(String deviceId) {
		m_deviceId = deviceId;
	}
}
