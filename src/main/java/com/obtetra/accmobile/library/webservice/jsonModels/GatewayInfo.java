/*
 * Reads a gateway's name, version and id from JSON, with missing keys or a null object giving
 * empty strings; the no-argument constructor gives the same empty values.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class GatewayInfo {
	public String name;
	public String version;
	public String id;

	public GatewayInfo(JSONObject ai_gatewayInfo) {
		if(ai_gatewayInfo == null) {
			ai_gatewayInfo = new JSONObject();
		}

		name = ai_gatewayInfo.optString("name");
		version = ai_gatewayInfo.optString("version");
		id = ai_gatewayInfo.optString("id");
	}

	public GatewayInfo() {
		name = "";
		version = "";
		id = "";
	}

}
