/*
 * Builds a stream-group update with speed, step and time, in that order; a non-finite speed makes
 * put throw, leaving all three out.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONException;

public class StreamGroupUpdate extends Request {
	public StreamGroupUpdate(double a_speed, int a_step, String a_time) {
		try {
			json.put("speed", a_speed);
			json.put("step", a_step);
			json.put("time", a_time);
		}
		catch(JSONException exc) {
		}
	}
}
