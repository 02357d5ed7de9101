/*
 * Reads one PTZ preset's index and name from JSON; missing values or a null object give 0 and "".
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class PtzPresetInfo {
	public int index;
	public String name;

	public PtzPresetInfo(JSONObject ai_presetInfo) {
		if(ai_presetInfo == null) {
			ai_presetInfo = new JSONObject();
		}
		
		index = ai_presetInfo.optInt("index");
		name = ai_presetInfo.optString("name");
	}
}
