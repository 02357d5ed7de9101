/*
 * Builds the go-to-preset parameters, sending both the preset index and its name.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONException;

public class GotoPresetParams extends Request {
	public GotoPresetParams(int a_index, String a_name) {
		try {
			json.put("index", a_index);
			json.put("name", a_name);
		}
		catch (JSONException exc) {
		}
	}
}
