/*
 * Keeps a server's id, name and status and converts them to and from a flat JSON object with the
 * same three keys, so archive followed by load gives back the same values.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo implements JsonArchive {
	private static final String k_idKey = "id";
	private static final String k_nameKey = "name";
	private static final String k_statusKey = "status";
	
	public String id;
	public String name;
	public String status;
	
	/**
	 * A null argument is handled in load, which swaps in an empty object and so sets all three
	 * fields to "".
	 */
	public ServerInfo(JSONObject a_json) {
		load(a_json);
	}

	public ServerInfo() {
		id = "";
		name = "";
		status = "";
	}
	
	
	@Override
	public JSONObject archive() {
		JSONObject l_json = new JSONObject();
		
		try {
			l_json.put(k_idKey, id);
			l_json.put(k_nameKey, name);
			l_json.put(k_statusKey, status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return l_json;
	}
	
	
	
	@Override
	public void load(JSONObject ai_item) {
		if(ai_item == null) {
			ai_item = new JSONObject();
		}
		
		id = ai_item.optString(k_idKey);
		name = ai_item.optString(k_nameKey);
		status = ai_item.optString(k_statusKey);
	}
}
