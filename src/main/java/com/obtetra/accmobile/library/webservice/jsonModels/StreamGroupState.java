/*
 * Reads a stream group's mode, time and playback speed; mode and time default to "" and speed to
 * 1.0 when absent.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class StreamGroupState {
	String mode;
	String time;
	double speed;
	
	
	StreamGroupState(JSONObject ai_state) {
		if(ai_state == null) {
			ai_state = new JSONObject();
		}

		mode = ai_state.optString("mode");
		time = ai_state.optString("time");
		speed = ai_state.optDouble("speed", 1.0);
	}
}
