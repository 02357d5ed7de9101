/*
 * Reads the PTZ state's available flag, which defaults to false when the flag is absent or the
 * object is null.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class PtzState {
    boolean available;

    PtzState(JSONObject json) {
        if (json == null) json = new JSONObject();
        available = json.optBoolean("available");
    }
}
