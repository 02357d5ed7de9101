/*
 * Builds one server's add entry from its base id string, adding "userName" only when the server
 * has a username.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.Server;

import org.json.JSONException;

public class ServerAddReq extends Request {

	ServerAddReq(Server ai_server) {
		try {
			json.put("serverId", ai_server.getGid().getBaseIdString());
			if (ai_server.getUsername() != null) {
				json.put("userName", ai_server.getUsername());
			}			
		} catch (JSONException e) {

		}
	}
}
