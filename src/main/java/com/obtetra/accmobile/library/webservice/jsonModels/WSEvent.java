/*
 * Reads an event's type and timestamp strings from JSON, both empty when absent or when the object
 * is null.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class WSEvent {
	public String type;
	public String timestamp;

	WSEvent(JSONObject ai_wsEvent) {
		if(ai_wsEvent == null) {
			ai_wsEvent = new JSONObject();
		}

		type = ai_wsEvent.optString("type");
		timestamp = ai_wsEvent.optString("timestamp");
	}

}
