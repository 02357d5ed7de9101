/*
 * Builds a stream-group create request whose only field is the requested mode string.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONException;

public class StreamGroupCreate extends Request {
	public StreamGroupCreate(String a_mode) {
		try {
			json.put("mode", a_mode);
		}
		catch(JSONException exc) {
		}
	}
}
