/*
 * Reads a stream group's mode, time and speed from JSON; missing strings become empty and a
 * missing speed becomes 1.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class StreamGroupState {
    String mode;
    String time;
    double speed;

    StreamGroupState(JSONObject json) {
        if (json == null) { json = new JSONObject(); }
        this.mode = json.optString("mode");
        this.time = json.optString("time");
        this.speed = json.optDouble("speed", 1);
    }
}
