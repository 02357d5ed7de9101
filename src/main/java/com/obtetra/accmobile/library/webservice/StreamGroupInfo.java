/*
 * Reads a stream group's id, nested state and maximum speed from JSON, defaulting missing keys.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class StreamGroupInfo {
    String id;
    StreamGroupState state;
    double maxSpeed;

    StreamGroupInfo(JSONObject json) {
        if (json == null) { json = new JSONObject(); }
        this.id = json.optString("id");
        JSONObject state = json.optJSONObject("state");
        // The state field stays null when no "state" object is present.
        if (state != null) { this.state = new StreamGroupState(state); }
        this.maxSpeed = json.optDouble("maxSpeed", 1);
    }
}
