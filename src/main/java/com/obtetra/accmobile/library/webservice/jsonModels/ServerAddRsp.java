/*
 * Parses a server-add response into its server id, nonce, accepted authentication types and an
 * optional error; missing strings become "" and a null response is read as empty.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.WebServiceError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAddRsp {
	public String serverId;
	/**
	 * Created at declaration, so it is never null; it stays empty when the response has no
	 * authenticationTypes array.
	 */
	public ArrayList<String> authTypes = new ArrayList<String>();
	public String nonce;
	public WebServiceError error;

	public ServerAddRsp(JSONObject ai_rsp) {
		if(ai_rsp == null) {
			ai_rsp = new JSONObject();
		}
		serverId = ai_rsp.optString("serverId");
		
		JSONObject l_error = ai_rsp.optJSONObject("error");
		if(l_error != null) {
			error = new WebServiceError(l_error);
		}
		
		nonce = ai_rsp.optString("nonce");
		
		JSONArray authTypesJson = ai_rsp.optJSONArray("authenticationTypes");
		if(authTypesJson != null) {
			for(int i = 0; i < authTypesJson.length(); i++) { 
				authTypes.add(authTypesJson.optString(i));
			}
		}
	}
}
