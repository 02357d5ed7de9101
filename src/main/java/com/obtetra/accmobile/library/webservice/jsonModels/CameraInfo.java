/*
 * Holds one camera's descriptive fields and PTZ support, read from a JSON object and written back
 * through the JsonArchive pair archive and load. Loading reads the plain fields with defaults,
 * hands any "ptzInfo" object to PtzInfo, and then turns its capability names into the ptz boolean
 * flags. Archiving writes the plain fields and the PtzInfo's own archive but not the flags, so the
 * flags are rebuilt each time the result is loaded again.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.webservice.WebServiceError;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraInfo implements JsonArchive {
	private static final String k_idKey = "id";
	private static final String k_defaultWidthKey = "defaultWidth";
	private static final String k_defaultHeightKey = "defaultHeight";
	private static final String k_nameKey = "name";
	private static final String k_modelKey = "model";
	private static final String k_manufacturerKey = "manufacturer";
	private static final String k_serialKey = "serial";
	private static final String k_locationKey = "location";
	private static final String k_recordedDataKey = "recordedData";
	private static final String k_connectedKey = "connected";
	private static final String k_activeKey = "active";
	private static final String k_ptzInfoKey = "ptzInfo";
	
	public String id;
	public String name;
	public String location;
	public String model;
	public String serial;
	public String manufacturer;
	public boolean recordedData;
	public boolean connected;
	public boolean active;
	/**
	 * Set by load when the capabilities list has at least one entry, recognised or not; an empty
	 * list leaves it false.
	 */
	public boolean ptzAvailable;
	public boolean ptzZoomControl;
	public boolean ptzZoomDiscrete;
	public boolean ptzPanTilt;
	public boolean ptzSimPanTilt;
	public boolean ptzPresetsAvailable;
	public boolean ptzContinuousPanTilt;
	public boolean ptzContinuousZoom;
	public boolean ptzRelativePanTilt;
	public boolean ptzRelativeZoom;
	public boolean ptzRelativeFovPanTilt;
	public boolean ptzRelativeFovZoom;
	public boolean ptzAbsolutePanTilt;
	public boolean ptzAbsoluteZoom;
	public int defaultWidth;
	public int defaultHeight;
	
	/**
	 * Set only when the loaded JSON holds an "error" object; otherwise it stays null, and archive
	 * never writes it.
	 */
	public WebServiceError error;

	
	/**
	 * Null unless the loaded JSON had a ptzInfo object; kept so archive can write the capabilities
	 * back out.
	 */
	private PtzInfo m_ptzInfo;
	
	
	public CameraInfo() {
		id = "";
		name = "";
		location = "";
		model = "";
		serial = "";
		manufacturer = "";
		recordedData = false;
		connected = false;
		active = false;
		ptzAvailable = false;
		ptzZoomControl = false;
		ptzZoomDiscrete = false;
		ptzPanTilt = false;
		ptzSimPanTilt = false;
		ptzPresetsAvailable = false;
		ptzContinuousPanTilt = false;
		ptzContinuousZoom = false;
		ptzRelativePanTilt = false;
		ptzRelativeZoom = false;
		ptzRelativeFovPanTilt = false;
		ptzRelativeFovZoom = false;
		ptzAbsolutePanTilt = false;
		ptzAbsoluteZoom = false;
		defaultWidth = 0;
		defaultHeight = 0;			
	}
	
	/**
	 * A null argument becomes an empty object, so every string ends up "" and every flag false;
	 * load itself does not check for null.
	 */
	public CameraInfo(JSONObject ai_camInfo) {
		if(ai_camInfo == null) {
			ai_camInfo = new JSONObject();
		}
		load(ai_camInfo);
	}
	
	@Override
	public JSONObject archive() {
		JSONObject l_json = new JSONObject();
		try {
			l_json.put(k_idKey, id);
			l_json.put(k_nameKey, name);
			l_json.put(k_locationKey, location);
			l_json.put(k_modelKey, model);
			l_json.put(k_serialKey, serial);
			l_json.put(k_manufacturerKey, manufacturer);
			l_json.put(k_recordedDataKey, recordedData);
			l_json.put(k_connectedKey, connected);
			l_json.put(k_activeKey, active);
			l_json.put(k_defaultWidthKey, defaultWidth);
			l_json.put(k_defaultHeightKey, defaultHeight);
			
			// Writes ptzInfo only when one was loaded; the no-argument constructor never creates
			// one.
			if(m_ptzInfo != null) {
				JSONObject cap = m_ptzInfo.archive();
				if(cap != null) {
					l_json.put(k_ptzInfoKey, cap);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return l_json;
	}

	

	@Override
	public void load(JSONObject ai_camInfo) {
		// Missing keys fall back to the org.json defaults: "" for strings, false for booleans and
		// 0 for ints.
		id = ai_camInfo.optString(k_idKey);
		name = ai_camInfo.optString(k_nameKey);
		location = ai_camInfo.optString(k_locationKey);
		model = ai_camInfo.optString(k_modelKey);
		serial = ai_camInfo.optString(k_serialKey);
		manufacturer = ai_camInfo.optString(k_manufacturerKey);
		recordedData = ai_camInfo.optBoolean(k_recordedDataKey);
		connected = ai_camInfo.optBoolean(k_connectedKey);
		active = ai_camInfo.optBoolean(k_activeKey);
		defaultWidth = ai_camInfo.optInt(k_defaultWidthKey);
		defaultHeight = ai_camInfo.optInt(k_defaultHeightKey);
		
		
		// Values from an earlier load are not reset: flags only ever go to true, and m_ptzInfo and
		// error are replaced only when the new JSON carries them.
		JSONObject l_ptzInfo = ai_camInfo.optJSONObject(k_ptzInfoKey);
		if(l_ptzInfo != null) {
			m_ptzInfo = new PtzInfo(l_ptzInfo);
			
			// Example: capabilities ["PanTilt", "Presets", "Foo"] set ptzAvailable, ptzPanTilt and
			// ptzPresetsAvailable; "Foo" matches no branch but still sets ptzAvailable. Matching
			// is exact and case-sensitive.
			for(String item : m_ptzInfo.capabilities) {
				ptzAvailable = true;
				
				if(item.equals("ZoomControl")) {
					ptzZoomControl = true;
				}
				else if(item.equals("ZoomDiscrete")) {
					ptzZoomDiscrete = true;
				}
				else if(item.equals("PanTilt")) {
					ptzPanTilt = true;
				}
				else if(item.equals("SimPanTilt")) {
					ptzSimPanTilt = true;
				}
				else if(item.equals("Presets")) {
					ptzPresetsAvailable = true;
				}
				else if(item.equals("ContinuousPanTilt")) {
					ptzContinuousPanTilt = true;
				}
				else if(item.equals("ContinuousZoom")) {
					ptzContinuousZoom = true;
				}
				else if(item.equals("RelativePanTilt")) {
					ptzRelativePanTilt = true;
				}
				else if(item.equals("RelativeZoom")) {
					ptzRelativeZoom = true;
				}
				else if(item.equals("RelativeFovPanTilt")) {
					ptzRelativeFovPanTilt = true;
				}
				else if(item.equals("RelativeFovZoom")) {
					ptzRelativeFovZoom = true;
				}
				else if(item.equals("AbsolutePanTilt")) {
					ptzAbsolutePanTilt = true;
				}
				else if(item.equals("AbsoluteZoom")) {
					ptzAbsoluteZoom = true;
				}
			}
		}
		
		// check for an error
		JSONObject l_error = ai_camInfo.optJSONObject("error");
		if(l_error != null) {
			error = new WebServiceError(l_error);
		}
	}
}
