/*
 * Reads a stream group's id, optional state and maximum speed from JSON.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class StreamGroupInfo {
	public String id;
	public StreamGroupState state;
	public double maxSpeed;

	public StreamGroupInfo(JSONObject ai_item) {
		if(ai_item == null) {
			ai_item = new JSONObject();
		}

		id = ai_item.optString("id");

		JSONObject l_jsonState = ai_item.optJSONObject("state");
		if(l_jsonState != null) {
			state = new StreamGroupState(l_jsonState);
		}

		// Falls back to 1.0 when maxSpeed is missing or not numeric, so a bare response means
		// normal speed rather than 0.
		maxSpeed = ai_item.optDouble("maxSpeed", 1.0);
	}
}
