/*
 * Reads one PTZ preset's index and name from JSON, and missing keys give 0 and an empty string.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class PtzPresetInfo {
    int index;
    String name;

    PtzPresetInfo(JSONObject json) {
        if (json == null) json = new JSONObject();
        index = json.optInt("index");
        name = json.optString("name");
    }
}
