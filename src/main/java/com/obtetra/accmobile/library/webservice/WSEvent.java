/*
 * Reads an event's type and timestamp from JSON; a missing key leaves that field an empty string.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class WSEvent {
    String type;
    String timestamp;

    WSEvent(JSONObject json) {
        if (json == null) { json = new JSONObject(); }
        this.type = json.optString("type");
        this.timestamp = json.optString("timestamp");
    }
}
