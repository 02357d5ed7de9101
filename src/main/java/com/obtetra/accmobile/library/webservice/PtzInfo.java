/*
 * Parses a PTZ description: the capabilities array becomes a list of strings, and the optional
 * state object becomes a PtzState.
 */
package com.obtetra.accmobile.library.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class PtzInfo {
    ArrayList<String> capabilities = new ArrayList<>();
    PtzState state;

    PtzInfo(JSONObject json) {
        if (json == null) json = new JSONObject();
        JSONArray caps = json.optJSONArray("capabilities");
        if (caps != null) {
            for (int i=0; i<caps.length(); i++) {
                // Every element is added, with "" as the fallback, so the list holds one entry per
                // array element in array order.
                String cap = caps.optString(i, "");
                capabilities.add(cap);
            }
        }
        // state stays null when the JSON has no state object.
        JSONObject obj = json.optJSONObject("state");
        if (obj != null) {
            state = new PtzState(obj);

        }
    }
}
