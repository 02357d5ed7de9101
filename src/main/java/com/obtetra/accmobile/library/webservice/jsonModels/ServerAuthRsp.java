/*
 * Reads a server-auth response: the server id, "" when missing, and an error that is set only when
 * the response holds an "error" object.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.WebServiceError;

import org.json.JSONObject;

public class ServerAuthRsp {
	public String serverId;
	public WebServiceError error;
	
	
	ServerAuthRsp(JSONObject ai_rsp) {
		if(ai_rsp == null) {
			ai_rsp = new JSONObject();
		}
		
		serverId = ai_rsp.optString("serverId");
		
		JSONObject l_error = ai_rsp.optJSONObject("error");
		if(l_error != null) {
			error = new WebServiceError(l_error);
		}
	}
}
