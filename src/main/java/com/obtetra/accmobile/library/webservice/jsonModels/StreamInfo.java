/*
 * Reads a stream's id and the ids of its stream group, server and camera from JSON; each is ""
 * when missing, and a null object counts as empty.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONObject;

public class StreamInfo {
	public String id;
	public String streamGroupId;
	public String serverId;
	public String cameraId;

	public StreamInfo(JSONObject ai_item) {
		if(ai_item == null) {
			ai_item = new JSONObject();
		}

		id = ai_item.optString("id");

		streamGroupId = ai_item.optString("streamGroupId");
		serverId = ai_item.optString("serverId");
		cameraId = ai_item.optString("cameraId");
	}
}
