/*
 * Builds the session-open request: an "addReqList" array holding one ServerAddReq body per server,
 * in list order, plus a "clientId" when one is given.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionOpenReq extends Request {
	private static final String mk_addReqListKey = "addReqList";
	private static final String mk_clientIdKey = "clientId";


	public SessionOpenReq(ArrayList<Server> a_servers, String a_clientID) {

		JSONArray jsonServerAddReqArray = new JSONArray();
		for(Server server : a_servers) {
			jsonServerAddReqArray.put(new ServerAddReq(server).json);
		}

		try {
			// A null client id leaves the key out; an empty server list still yields an empty
			// array.
			if(a_clientID != null) {
				json.put(mk_clientIdKey, a_clientID);
			}
			json.put(mk_addReqListKey, jsonServerAddReqArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
