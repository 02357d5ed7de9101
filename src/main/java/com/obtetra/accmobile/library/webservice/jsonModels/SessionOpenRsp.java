/*
 * Reads the session id, empty when absent, and parses "addRspList" into one ServerAddRsp per
 * object entry, in order; a null input or missing array leaves the list empty, and non-object
 * entries are skipped.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionOpenRsp {
    public String sessionId;
    public ArrayList<ServerAddRsp> addRspList = new ArrayList<ServerAddRsp>();

    public SessionOpenRsp(JSONObject obj) {
        if (obj == null) {
            obj = new JSONObject();
        }
        sessionId = obj.optString("sessionId");
        JSONArray rspList = obj.optJSONArray("addRspList");
        if (rspList != null) {
            for (int i = 0; i < rspList.length(); i++) {
                JSONObject rsp = rspList.optJSONObject(i);
                if (rsp != null) {
                    addRspList.add(new ServerAddRsp(rsp));
                }
            }
        }
    }
}
