/*
 * Builds the session-auth request: an "authReqList" array with one ServerAuthReq body per server,
 * in list order; an empty list sends an empty array.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionAuthReq extends Request {
	public SessionAuthReq(ArrayList<Server> a_servers) {
		JSONArray l_jsonServerArray = new JSONArray();
		for(Server server : a_servers) {
			l_jsonServerArray.put(new ServerAuthReq(server).json);
		}
		
		try {
			json.put("authReqList", l_jsonServerArray);
		} catch (JSONException e) {
			
		}
	}
}
