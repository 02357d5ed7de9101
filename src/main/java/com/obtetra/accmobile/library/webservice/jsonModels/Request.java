/*
 * Base for outgoing bodies: json starts empty here and subclasses fill it in their constructors.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class Request {
	public JSONObject json;

	public Request() {
		json = new JSONObject();
	}

}
