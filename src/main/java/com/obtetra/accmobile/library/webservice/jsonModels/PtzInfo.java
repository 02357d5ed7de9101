/*
 * Holds a camera's PTZ capability names and an optional state, loaded from and archived to JSON;
 * CameraInfo builds it from its "ptzInfo" object and reads the capabilities list directly.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.JsonArchive;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PtzInfo implements JsonArchive {
	private static final String mk_stateKey = "state";
	private static final String mk_capKey = "capabilities";
	
	ArrayList<String> capabilities;
	PtzState state;
	
	PtzInfo(JSONObject ai_ptzInfo) {
		// Created before load because load appends to the list rather than assigning it.
		capabilities = new ArrayList<String>();
	
		load(ai_ptzInfo);
	}
	
	
	@Override
	public void load(JSONObject ai_info) {
		
		if(ai_info == null) {
			ai_info = new JSONObject();
		}
		
		// Entries are appended, so loading twice into the same object repeats them.
		JSONArray arr = ai_info.optJSONArray(mk_capKey);
		if(arr != null) {
			for(int i = 0; i < arr.length(); i++) {
				String name = arr.optString(i, "");
				capabilities.add(name);
			}
		}
		
		JSONObject jsonState = ai_info.optJSONObject(mk_stateKey);
		if(jsonState != null) {
			state = new PtzState(jsonState);
		}
	}

	
	@Override
	public JSONObject archive() {
		JSONObject l_json = new JSONObject();
		JSONArray arr = new JSONArray();
		
		try {
			for(String str : capabilities) {
				arr.put(str);
			}
			l_json.put(mk_capKey, arr);
			
			// State is written only when present; the capabilities array is always written, empty
			// if none were loaded.
			if(state != null) {
				JSONObject jsonState = state.archive();
				l_json.put(mk_stateKey, jsonState);
			}
		}
		catch (JSONException e ) {
			e.printStackTrace();
		}
		
		return l_json;
	}

}
