/*
 * Builds zoom parameters holding a single boolean "ZoomIn" flag taken straight from the argument.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONException;

public class ZoomParams extends Request {
	public ZoomParams(boolean a_zoomIn) {
		try {
			json.put("ZoomIn", a_zoomIn);
		}
		catch (JSONException exc) {
		}
	}
}
