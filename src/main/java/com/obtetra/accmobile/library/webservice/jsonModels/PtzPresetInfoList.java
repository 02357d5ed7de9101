/*
 * Parses the presets array of a JSON response into PtzPresetInfo objects, keeping array order.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PtzPresetInfoList {
    public ArrayList<PtzPresetInfo> presets = new ArrayList<>();

    public PtzPresetInfoList(JSONObject json) {
        if (json == null) json = new JSONObject();
        JSONArray prstList = json.optJSONArray("presets");
        if (prstList != null) {
            for (int i=0; i<prstList.length(); i++) {
                // Entries that are not JSON objects are dropped, so the list can be shorter than
                // the array. A null argument or a missing array gives an empty list.
                JSONObject o = prstList.optJSONObject(i);
                if (o != null) {
                    presets.add(new PtzPresetInfo(o));
                }
            }
        }
    }
}
