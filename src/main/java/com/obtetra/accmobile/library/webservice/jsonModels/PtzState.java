/*
 * Holds the single "available" flag of a PTZ state and converts it to and from JSON; a missing key
 * or a null input loads as false.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class PtzState implements JsonArchive {
	private static final String mk_availableKey = "available";
	
	boolean available;
	
	PtzState(JSONObject ai_state) {
		load(ai_state);
	}
	
	@Override
	public void load(JSONObject ai_state) {
		
		if(ai_state == null) {
			ai_state = new JSONObject();
		}
		
		available = ai_state.optBoolean(mk_availableKey);
	}

	
	@Override
	public JSONObject archive() {
		JSONObject l_json = new JSONObject();
		
		try {
			// Always writes the key, so a round trip turns a missing flag into an explicit false.
			l_json.put(mk_availableKey, available);
		}
		catch (JSONException e ) {
			e.printStackTrace();
		}
		
		return l_json;
	}

}
