/*
 * Reads a stream's id and the ids of its stream group, server and camera from JSON; any missing
 * key yields an empty string.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class StreamInfo {
    String id;
    String streamGroupId;
    String serverId;
    String cameraId;

    StreamInfo(JSONObject json) {
        if (json == null) { json = new JSONObject(); }
        this.id = json.optString("id");
        this.streamGroupId = json.optString("streamGroupId");
        this.serverId = json.optString("serverId");
        this.cameraId = json.optString("cameraId");
    }
}
