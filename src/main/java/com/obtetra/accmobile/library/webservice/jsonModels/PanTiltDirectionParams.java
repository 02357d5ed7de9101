/*
 * Builds pan/tilt move parameters from a direction string and a velocity; a non-finite velocity
 * makes put throw, so velocity is left out.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONException;

public class PanTiltDirectionParams extends Request {
	public PanTiltDirectionParams(String a_panTiltDirection, double a_velocity) {
		try {
			json.put("panTiltDirection", a_panTiltDirection);
			json.put("velocity", a_velocity);
		}
		catch (JSONException exc) {
		}
	}
}
