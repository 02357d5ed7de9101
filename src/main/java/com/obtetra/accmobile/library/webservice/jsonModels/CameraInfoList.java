/*
 * Parses the cameras array of a JSON response into CameraInfo objects, keeping array order.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraInfoList {
    public ArrayList<CameraInfo> cameras = new ArrayList<>();

    public CameraInfoList(JSONObject json) {
        if (json == null) json = new JSONObject();
        JSONArray cams = json.optJSONArray("cameras");
        if (cams != null) {
            for (int i=0; i<cams.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array. A missing array leaves the list empty.
                JSONObject o = cams.optJSONObject(i);
                if (o != null) {
                    cameras.add(new CameraInfo(o));
                }
            }
        }
    }
}
