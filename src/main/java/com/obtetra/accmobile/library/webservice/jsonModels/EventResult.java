/*
 * Parses an events response into WSEvent objects in array order, plus a flag telling whether the
 * result was truncated.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventResult {
    public ArrayList<WSEvent> events = new ArrayList<>();
    boolean truncated;

    public EventResult(JSONObject json) {
        if (json == null) json = new JSONObject();
        JSONArray evts = json.optJSONArray("events");
        if (evts != null) {
            for (int i=0; i<evts.length(); i++) {
                // Non-object entries are skipped, and a missing events array leaves the list
                // empty.
                JSONObject o = evts.optJSONObject(i);
                if (o != null) {
                    events.add(new WSEvent(o));
                }
            }
        }
        // Defaults to false when the key is absent or the object is null.
        truncated = json.optBoolean("truncated");
    }
}
